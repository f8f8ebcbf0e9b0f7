/*
 * Renders one peer as a bordered row, 70dp tall, with the peer's name on the left and a cursor in
 * the peer's color on the right. The default peer lets it be called with no arguments.
 */
package ovh.devcraft.smo.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import ovh.devcraft.smo.Peer

@Composable
fun ComposablePeer(
    modifier: Modifier = Modifier,
    peer: Peer = Peer("dummy", Color.Red.toArgb(), "fakeuuid")
) {
    // remember keeps this state across recompositions. It holds IntSize.Zero until the first
    // layout, and onGloballyPositioned then writes the Box's measured pixel size into it.
    val sizeState = remember { mutableStateOf(IntSize.Zero) }
    Box(
        modifier = modifier
            .height(70.dp)
            .padding(4.dp)
            .border(width = 1.dp, Color.Black, RoundedCornerShape(4.dp))
            .onGloballyPositioned { value ->
                sizeState.value = value.size
            }
    ) {
        Text(
            text = peer.name,
            modifier = Modifier
                .padding(start = 4.dp)
                .align(Alignment.CenterStart)
        )
        // The peer stores its color as an ARGB Int, and Color(peer.color) turns it back into a
        // Compose Color. The default peer built from Color.Red.toArgb() therefore draws red.
        SimpleCursor(
            modifier = Modifier
                .padding(end = 8.dp)
                .align(Alignment.CenterEnd),
            color = Color(peer.color),
            size = 40.dp
        )
    }
}
