/*
 * Records a new key combination through the global native key hook, so keys count even while
 * another window has focus. The result is written into the shortcut's text and passed up on
 * completion.
 */
package ovh.devcraft.smo.ui

import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import kotlinx.coroutines.flow.first
import ovh.devcraft.smo.KeyboardHook
import ovh.devcraft.smo.Shortcut

/**
 * Shows the shortcut's combo; a click records the keys pressed until all are released, shows
 * them and hands the new combo to onShortcutChange.
 */
@Composable
fun ShortcutEditor(shortcut: Shortcut, onShortcutChange: (String) -> Unit) {
    var combo by remember { mutableStateOf(shortcut.keyCombo) }
    var recording by remember { mutableStateOf(false) }
    if (recording) {
        // Starts when recording turns true. first() stops collecting after the ending event, which
        // closes the callbackFlow and removes the key listener.
        LaunchedEffect(Unit) {
            // recorded keeps press order and ignores repeats: pressing Shift, Ctrl, K, with Shift
            // repeating, gives "Shift+Ctrl+K".
            val recorded = linkedSetOf<String>()
            val held = mutableSetOf<String>()
            combo = ""
            KeyboardHook.nativeKeyEventFlow().first { (keyEvent, isPressed) ->
                val key = NativeKeyEvent.getKeyText(keyEvent.keyCode)
                if (isPressed) {
                    held += key
                    if (recorded.add(key)) combo = recorded.joinToString("+")
                } else {
                    held -= key
                }
                // Ends only after a press was recorded and every key is up again. A release of a
                // key held before the click does not end recording. Example: Ctrl down, K down, K
                // up, Ctrl up ends at Ctrl up.
                held.isEmpty() && recorded.isNotEmpty()
            }
            recording = false
            onShortcutChange(combo)
        }
    }
    OutlinedButton(onClick = { recording = true }, enabled = !recording) {
        // Until the first key is pressed, the cleared combo would be blank, so a prompt shows
        // instead.
        Text(if (recording && combo.isEmpty()) "Press keys…" else combo)
    }
}
