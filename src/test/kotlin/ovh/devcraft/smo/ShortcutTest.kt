/*
 * Feeds synthetic NativeKeyEvents straight into ViewModel.processKeyEvent, with no native hook.
 * The tests check shortcut effects through overlayState and sendCursorPosition. The key state held
 * in KeyboardHook persists across tests, so each test releases every key it pressed.
 */
package ovh.devcraft.smo

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShortcutTest {
    private suspend fun key(keyCode: Int, isPressed: Boolean) {
        // The event id matches isPressed. Only keyCode matters for matching, turned into a key
        // name through getKeyText.
        val id = if (isPressed) NativeKeyEvent.NATIVE_KEY_PRESSED else NativeKeyEvent.NATIVE_KEY_RELEASED
        ViewModel.processKeyEvent(NativeKeyEvent(id, 0, 0, keyCode, NativeKeyEvent.CHAR_UNDEFINED), isPressed)
    }

    /**
     * Presses all keys in order, then releases them all, so a shortcut matches on the last press.
     */
    private suspend fun combo(vararg keyCodes: Int) {
        keyCodes.forEach { key(it, true) }
        keyCodes.forEach { key(it, false) }
    }

    @AfterEach
    fun reset() {
        ViewModel.overlayState.value = FeatureState.DISABLED
        WSClientController.sendCursorPosition.value = false
    }

    @Test
    fun `an edited shortcut takes effect at once, is saved, and the old combo no longer does`() = runBlocking {
        ViewModel.handleShortcutChange("ToggleOverlay", "Ctrl+Shift+K")
        withTimeout(5000) {
            // Polls the config file every 50 ms until the edited shortcut has been saved, within 5
            // s.
            while (ConfigManager.loadConfig(ConfigManager.configFile).shortcuts
                    .none { it == Shortcut("ToggleOverlay", "Ctrl+Shift+K") }) delay(50)
        }
        // The old default combo must no longer toggle; the 200 ms pause gives any asynchronous
        // handling time to act first.
        combo(NativeKeyEvent.VC_CONTROL, NativeKeyEvent.VC_ALT, NativeKeyEvent.VC_O)
        delay(200)
        assertEquals(FeatureState.DISABLED, ViewModel.overlayState.value)
        // Held in another order than written.
        combo(NativeKeyEvent.VC_SHIFT, NativeKeyEvent.VC_CONTROL, NativeKeyEvent.VC_K)
        // Matching compares key sets, so Shift, Ctrl, K equals "Ctrl+Shift+K", and the toggle from
        // DISABLED gives ENABLING.
        withTimeout(5000) { ViewModel.overlayState.first { it == FeatureState.ENABLING } }
        // Restores the default so the saved config and later runs keep Ctrl+Alt+O.
        ViewModel.handleShortcutChange("ToggleOverlay", "Ctrl+Alt+O")
    }

    @Test
    fun `a held key that repeats triggers once, and a release starts over`() = runBlocking {
        val (ctrl, alt, c) = listOf(NativeKeyEvent.VC_CONTROL, NativeKeyEvent.VC_ALT, NativeKeyEvent.VC_C)
        // The repeated presses of C find C already held, so only the first one matches Ctrl+Alt+C.
        key(ctrl, true); key(alt, true); key(c, true); key(c, true); key(c, true)
        delay(200)
        assertTrue(WSClientController.sendCursorPosition.value)
        // Releasing C removes it from the held keys, so the next press matches again and toggles
        // back to false.
        key(c, false); key(c, true)
        delay(200)
        assertFalse(WSClientController.sendCursorPosition.value)
        // Releases everything so the shared held-key set is empty for the next test.
        key(c, false); key(alt, false); key(ctrl, false)
    }
}
