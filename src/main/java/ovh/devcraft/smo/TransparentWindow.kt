package ovh.devcraft.smo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ovh.devcraft.smo.ViewModel.emitWithTimeout
import ovh.devcraft.smo.ui.SimpleCursor

/**
 * The overlay's content: each remote user's cursor and name at their screen position, while they
 * move.
 */
@Composable
fun TransparentWindow() {
    // Remembered so recomposition keeps collecting the same flow instead of starting a new one;
    // after DELAY_STOP_DISPLAY_CURSOR_MS without news it shows no cursors.
    val cursors by remember {
        ViewModel.getRemoteCursorsFromPeersFlow()
            .emitWithTimeout(ViewModel.DELAY_STOP_DISPLAY_CURSOR_MS, emptyList())
    }.collectAsState(emptyList())
    Box(Modifier.fillMaxSize()) {
        cursors.forEach { (peer, position) ->
            // The window sits at the screen's origin, and a dp is an AWT screen unit.
            Column(Modifier.offset(position.x.dp, position.y.dp)) {
                // Cursor and name share the peer's color; the tip sits at the position, the name
                // below.
                SimpleCursor(color = Color(peer.color), size = 32.dp)
                Text(peer.name, color = Color(peer.color))
            }
        }
    }
}
