/*
 * Renders a settings panel with three rows, each pairing a text label with a ShortcutEditor
 * showing a shortcut read from ConfigManager. When an editor reports a new key combination, its
 * row prints the combination to standard output and passes it to ViewModel.handleShortcutChange
 * along with a fixed action string. The panel keeps no state of its own, so the shortcuts it shows
 * are whatever ConfigManager holds when it composes.
 */
package ovh.devcraft.smo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material.Text
import ovh.devcraft.smo.ui.ShortcutEditor

object ShortcutSettings {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // SpaceBetween pushes the label to the left edge and the editor to the right edge. The
            // label's own align overrides the Row's Top alignment, so it sits vertically centred
            // beside the editor.
            Row(
                modifier = Modifier.fillMaxWidth(),

                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "Toggle overlay",
                    modifier = Modifier.align(
                        Alignment.CenterVertically
                    )
                )
                // The action string is the only thing that tells the ViewModel which of the three
                // shortcuts changed, so each row must pass a different one.
                ShortcutEditor(
                    shortcut = ConfigManager.overlayToggleShortcut,
                    onShortcutChange = { shortcutNewCombo ->
                        println("onShortcutChange $shortcutNewCombo")
                        ViewModel.handleShortcutChange("ToggleOverlay", shortcutNewCombo)
                    }
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),

                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "Short toggle overlay(5s)",
                    modifier = Modifier.align(
                        Alignment.CenterVertically
                    )
                )
                // The five seconds in the label is only display text; this code sets no duration.
                ShortcutEditor(
                    shortcut = ConfigManager.shortOverlayToggleShortcut,
                    onShortcutChange = { shortcutNewCombo ->
                        println("onShortcutChange $shortcutNewCombo")
                        ViewModel.handleShortcutChange("ShortToggleOverlay", shortcutNewCombo)
                    }
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),

                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "Toggle own cursor emission",
                    modifier = Modifier.align(
                        Alignment.CenterVertically
                    )
                )
                // Follows the same label, editor and callback pattern as the two rows above, using
                // its own shortcut and action string.
                ShortcutEditor(
                    shortcut = ConfigManager.ownCursorTxToggleShortcut,
                    onShortcutChange = { shortcutNewCombo ->
                        println("onShortcutChange $shortcutNewCombo")
                        ViewModel.handleShortcutChange("ToggleOwnCursorTx", shortcutNewCombo)
                    }
                )
            }
        }
    }
}
