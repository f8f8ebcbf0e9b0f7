/*
 * Draws the pointer icon used in the color button and on the overlay. A fixed outline is scaled to
 * the canvas, so any size keeps the same shape.
 */
package ovh.devcraft.smo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/**
 * An arrow pointer filled with color, its tip at the top left corner, outlined in black.
 */
@Composable
fun SimpleCursor(modifier: Modifier = Modifier, color: Color, size: Dp) {
    Canvas(modifier.size(size)) {
        // this.size is the canvas size in pixels from the DrawScope, not the Dp parameter.
        val w = this.size.width
        val h = this.size.height
        // The points are fractions of width and height; at 32 px, the left edge runs down to y
        // 25.6 before the tail turns right.
        val arrow = Path().apply {
            moveTo(0f, 0f)
            lineTo(0f, h * 0.8f)
            lineTo(w * 0.22f, h * 0.62f)
            lineTo(w * 0.38f, h * 0.95f)
            lineTo(w * 0.52f, h * 0.88f)
            lineTo(w * 0.37f, h * 0.56f)
            lineTo(w * 0.62f, h * 0.56f)
            close()
        }
        // The fill is drawn first and the stroke over it, so the black outline stays visible along
        // the edge.
        drawPath(arrow, color)
        drawPath(arrow, Color.Black, style = Stroke(width = 1.5f))
    }
}
