/*
 * Shows one window whose content follows ViewModel.currentScreen: UpdateScreen or the main App,
 * swapped whenever that flow emits. UpdateScreen runs the update check once and shows the status
 * text from ViewModel.update. While an install runs, it also shows the download progress from
 * ViewModel.progress. Its Skip button writes Screen.Main into the same flow that picks the
 * content. Closing the window calls ViewModel.onClose before the application exits.
 */
package ovh.devcraft.smo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import ovh.devcraft.smo.buildconfig.BuildConfig

fun main() = application {
    // ViewModel.onClose is called first, so it still runs inside the live application, and
    // exitApplication follows.
    Window(
        onCloseRequest = {
            ViewModel.onClose()
            exitApplication()
        },
        title = BuildConfig.APP_NAME,
        state = rememberWindowState(width = 560.dp, height = 820.dp),
    ) {
        val screen by ViewModel.currentScreen.collectAsState()
        // The when covers both Screen values, so adding a value to Screen makes this branch list
        // incomplete until it is handled.
        when (screen) {
            Screen.Update -> UpdateScreen()
            Screen.Main -> App()
        }
    }
}

/**
 * Checks for a newer version; with none, or no answer, the main screen follows at once.
 */
@Composable
fun UpdateScreen() {
    // The string is the initial value shown until ViewModel.update emits its first status.
    val update by ViewModel.update.collectAsState("Checking for updates…")
    val progress by ViewModel.progress.collectAsState()
    // Local to this composition: once Install is clicked it stays true, which disables Install and
    // shows the progress bar.
    val installing = remember { mutableStateOf(false) }
    // Keyed on Unit, the check runs once when the screen enters the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { ViewModel.checkForUpdate() }
    MaterialTheme {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(update)
            if (installing.value) {
                // A totalBytes of 0, or -1 when the server sends no length, gives 0f instead of a
                // division; e.g. 4096 read of 16384 gives 0.25.
                LinearProgressIndicator(
                    progress = if (progress.totalBytes > 0) progress.bytesRead.toFloat() / progress.totalBytes else 0f,
                    modifier = Modifier.fillMaxWidth()
                )
                Text("${progress.bytesRead} / ${progress.totalBytes} bytes")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The Install button appears only when the check produced a package URL.
                if (ViewModel.updateUrl.isNotEmpty()) {
                    Button(enabled = !installing.value, onClick = {
                        installing.value = true
                        ViewModel.installUpdate()
                    }) { Text("Install") }
                }
                Button(onClick = { ViewModel.currentScreen.value = Screen.Main }) { Text("Skip") }
            }
        }
    }
}
