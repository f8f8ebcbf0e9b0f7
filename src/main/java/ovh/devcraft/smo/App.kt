/*
 * Builds the main window as three titled panes (local user, remote users, controls) plus a
 * colour-picker dialog. UI state lives in remembered mutable states that are handed down to the
 * pane composables, which read and write them directly. Two effects watch the ViewModel's overlay
 * and connection flows and turn each FeatureState into a button label and enabled flag.
 */
package ovh.devcraft.smo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import com.github.skydoves.colorpicker.compose.rememberColorPickerController
import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
@Preview
fun App() {

    // Read only on first composition, because remember has no key; later changes to
    // ViewModel.ipAddress do not reset this field.
    var ipTextState = remember { mutableStateOf(ViewModel.ipAddress.value) }
    // Seeded from the saved config once, like the IP field.
    var usernameTextState = remember { mutableStateOf(ConfigManager.config().username) }
    var connectButtonTextState = remember { mutableStateOf("Connect") }
    var enableButtonTextState = remember { mutableStateOf("") }

    val colorPickerController = rememberColorPickerController()
    val showColorPickerDialog = remember { mutableStateOf(false) }
    val toggleOverlayButtonEnabled = remember { mutableStateOf(true) }
    val toggleConnectionEnabled = remember { mutableStateOf (true) }
    // Starts the picker at the saved colour by wrapping the stored value in a Compose Color.
    val currentColorForPicker = remember { mutableStateOf(Color(ConfigManager.config().color)) }

    // Created here rather than inside the remote pane so the grid's scroll position is kept when
    // the pane recomposes.
    val gridState = rememberLazyGridState()

    val overlayState = ViewModel.overlayState.collectAsState()
    // Keyed on the collected value, so the effect restarts on every overlay state change and only
    // the branch for the new state runs.
    LaunchedEffect(overlayState.value) {
        when(ViewModel.overlayState.value) {
            FeatureState.ENABLED -> {
                toggleOverlayButtonEnabled.value = true
                enableButtonTextState.value = "Close overlay window"
            }
            // In either transition state the button is locked and labelled Busy, then
            // toggleOverlayClicked is called. That call repeats each time the flow re-enters one
            // of these states.
            FeatureState.ENABLING, FeatureState.DISABLING -> {
                toggleOverlayButtonEnabled.value = false
                enableButtonTextState.value = "Busy"
                ViewModel.toggleOverlayClicked()
            }
            FeatureState.DISABLED -> {
                toggleOverlayButtonEnabled.value = true
                enableButtonTextState.value = "Open overlay window"
            }
        }
    }

    val clientConnectionState = ViewModel.clientConnectionState.collectAsState()
    // Same mapping as the overlay effect, applied to the client connection and its button.
    LaunchedEffect(clientConnectionState.value) {
        when(ViewModel.clientConnectionState.value) {
            FeatureState.ENABLED -> {
                toggleConnectionEnabled.value = true
                connectButtonTextState.value = "Disconnect"
            }
            // Locks the connect button and calls connectClicked each time a transition state is
            // entered.
            FeatureState.ENABLING, FeatureState.DISABLING -> {
                toggleConnectionEnabled.value = false
                connectButtonTextState.value = "Busy"
                ViewModel.connectClicked()
            }
            FeatureState.DISABLED -> {
                toggleConnectionEnabled.value = true
                connectButtonTextState.value = "Connect"
            }
        }
    }

    MaterialTheme {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            OutlinedPaneWithTitle(
                paneTitle = "Local user and cursor") {
                localUserPane(usernameTextState, showColorPickerDialog)
            }
            OutlinedPaneWithTitle(
                paneTitle = "Remote users and cursors") {
                remoteUsersPane(toggleConnectionEnabled, ipTextState, connectButtonTextState, gridState)
            }
            OutlinedPaneWithTitle(
                paneTitle = "Controls and info") {
                controlsPane(toggleOverlayButtonEnabled, enableButtonTextState)
            }

            // The dialog exists only while the flag is true. Dismissing it clears the flag, and
            // ColorPickerSurface gets the same flag along with the colour state.
            if (showColorPickerDialog.value) {
                Dialog (
                    onDismissRequest = {
                        showColorPickerDialog.value = false
                    }
                ) {
                    ColorPickerSurface(colorPickerController, currentColorForPicker, showColorPickerDialog)
                }
            }
        }
    }
}
