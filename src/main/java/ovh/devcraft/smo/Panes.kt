/*
 * Builds the main screen's panes: a titled, bordered frame and the contents for the local user,
 * the remote users and the controls. The caller owns the MutableState holders and passes them in,
 * so text fields and buttons share their values with it. User edits are written both to that state
 * and to ViewModel. The config and the peer list are collected from StateFlows, so the panes
 * redraw when either changes.
 */
package ovh.devcraft.smo

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ovh.devcraft.smo.buildconfig.BuildConfig
import ovh.devcraft.smo.ui.ComposablePeer
import ovh.devcraft.smo.ui.SimpleCursor

@Composable
fun OutlinedPaneWithTitle(paneTitle: String, content: @Composable () -> Unit) {
    // Padding before the border leaves an outer margin; padding after it keeps the content 8 dp
    // inside the gray outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .border(1.dp, Color.Gray, RoundedCornerShape(4.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(paneTitle, style = MaterialTheme.typography.subtitle1)
        content()
    }
}

/**
 * The username field and the color button share one row; the config is collected so the swatch
 * follows the saved color.
 */
@Composable
fun localUserPane(usernameTextState: MutableState<String>, showColorPickerDialog: MutableState<Boolean>) {
    val config by ConfigManager.configFlow.collectAsState()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Every keystroke updates the shown text at once and hands the text to
        // ViewModel.delayedSaveUsername, which does the saving.
        OutlinedTextField(
            value = usernameTextState.value,
            onValueChange = {
                usernameTextState.value = it
                ViewModel.delayedSaveUsername(it)
            },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(8.dp))
        // The click only raises showColorPickerDialog; the dialog itself and any color change
        // belong to whoever reads that state.
        OutlinedButton(onClick = { showColorPickerDialog.value = true }) {
            // Color(Int) reads config.color as packed ARGB, e.g. 0xFFFF0000 draws opaque red.
            SimpleCursor(color = Color(config.color), size = 24.dp)
            Text("Cursor color", modifier = Modifier.padding(start = 4.dp))
        }
    }
}

/**
 * The server address field and the connect button sit above a grid of the peers received from the
 * server.
 */
@Composable
fun remoteUsersPane(
    toggleConnectionEnabled: MutableState<Boolean>,
    ipTextState: MutableState<String>,
    connectButtonTextState: MutableState<String>,
    gridState: LazyGridState,
) {
    val peers by WSClientController.receivedPeers.collectAsState()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each edit goes both to the local field state and to ViewModel.ipAddress, which is the
        // value a connect uses.
        OutlinedTextField(
            value = ipTextState.value,
            onValueChange = {
                ipTextState.value = it
                ViewModel.ipAddress.value = it
            },
            label = { Text("Server IP") },
            singleLine = true,
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(8.dp))
        // The button only calls toggle: DISABLED goes to ENABLING and ENABLED to DISABLING, and a
        // transition under way is left as it is. Whether the button is enabled is decided by the
        // caller.
        Button(
            onClick = { ViewModel.clientConnectionState.toggle() },
            enabled = toggleConnectionEnabled.value
        ) {
            Text(connectButtonTextState.value)
        }
    }
    // Adaptive(160.dp) fits as many columns of at least 160 dp as the width allows. For example,
    // 500 dp gives three columns of about 166 dp. The fixed 210 dp height makes the grid scroll
    // inside the pane.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(160.dp),
        state = gridState,
        modifier = Modifier.fillMaxWidth().height(210.dp)
    ) {
        items(peers) { ComposablePeer(peer = it.peer) }
    }
}

/**
 * The overlay button's label and enabled flag come from the caller, and a click goes to
 * ViewModel.toggleOverlayBlock.
 */
@Composable
fun controlsPane(toggleOverlayButtonEnabled: MutableState<Boolean>, enableButtonTextState: MutableState<String>) {
    Button(
        onClick = { ViewModel.toggleOverlayBlock() },
        enabled = toggleOverlayButtonEnabled.value
    ) {
        Text(enableButtonTextState.value)
    }
    ShortcutSettings.Content()
    // Name, version and git hash come from the generated BuildConfig.
    Text(
        "${BuildConfig.APP_NAME} ${BuildConfig.APP_VERSION} (${BuildConfig.GIT_SHA})",
        style = MaterialTheme.typography.caption
    )
}
