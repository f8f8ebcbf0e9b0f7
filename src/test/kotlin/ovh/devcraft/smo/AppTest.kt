/*
 * Compose UI tests that render App in a test host and drive it by visible texts. They go through
 * ConfigManager, so the config in memory and the config file under user.home carry over between
 * tests.
 */
package ovh.devcraft.smo

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class AppTest {
    @Test
    fun `the main screen shows the three panes and the shortcut rows`() = runComposeUiTest {
        setContent { App() }
        onNodeWithText("Local user and cursor").assertExists()
        onNodeWithText("Remote users and cursors").assertExists()
        onNodeWithText("Controls and info").assertExists()
        // The expected text is read from the current config, so the check holds whatever combo is
        // set.
        onNodeWithText(ConfigManager.shortOverlayToggleShortcut.keyCombo).assertExists()
    }

    @Test
    fun `a typed username is saved to the config file`() = runComposeUiTest {
        setContent { App() }
        // The field is found as the text input showing the current username. The save is delayed,
        // so the test polls the file for up to 3 s.
        onNode(hasSetTextAction() and hasText(ConfigManager.config().username)).performTextReplacement("carol")
        waitUntil(timeoutMillis = 3000) { ConfigManager.loadConfig(ConfigManager.configFile).username == "carol" }
    }

    @Test
    fun `the colour dialog stores the colour on Confirmar and not on Cancelar`() = runComposeUiTest {
        // update sets a known color in memory only, so a later change on Confirmar can be told
        // apart.
        val before = ConfigManager.update { copy(color = 0xFF123456.toInt()) }.color
        setContent { App() }
        onNodeWithText("Cursor color").performClick()
        onNodeWithText("Cancelar").performClick()
        waitForIdle()
        // Cancelar must leave the in-memory color as it was.
        assertEquals(before, ConfigManager.config().color)
        onNodeWithText("Cursor color").performClick()
        onNodeWithText("Confirmar").performClick()
        // Confirmar has to reach the file, which is polled since the write may come later.
        waitUntil(timeoutMillis = 3000) { ConfigManager.loadConfig(ConfigManager.configFile).color != before }
    }
}
