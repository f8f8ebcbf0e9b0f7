/*
 * Shows an HSV color picker in an elevated card, with a preview swatch and confirm and cancel
 * buttons. Picker moves write into currentColorForPicker, and the swatch reads that state, so the
 * preview follows each change. The caller owns both MutableState values and the picker controller.
 */
package ovh.devcraft.smo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.github.skydoves.colorpicker.compose.ColorPickerController
import com.github.skydoves.colorpicker.compose.HsvColorPicker
import ovh.devcraft.smo.ui.SimpleCursor

@Composable
fun ColorPickerSurface(
    colorPickerController: ColorPickerController,
    currentColorForPicker: MutableState<Color>,
    showColorPickerDialog: MutableState<Boolean>
){
    Surface(
        shape = MaterialTheme.shapes.medium,
        elevation = 8.dp
    ) {
        Column (modifier = Modifier
            .padding(8.dp)
            .fillMaxWidth()
                                                          ){
            // Each color change overwrites the shared state, so the state holds the last color the
            // picker reported.
            HsvColorPicker(
                modifier = Modifier
                    .size(300.dp)
                    .align(Alignment.CenterHorizontally)
                    .padding(8.dp),
                controller = colorPickerController,
                onColorChanged = {
                    currentColorForPicker.value = it.color
                }
                          )
            // The swatch reads the state during composition, so it redraws whenever the picker
            // writes a new color.
            SimpleCursor(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .background(Color.Black)
                    .padding(8.dp),
                color = currentColorForPicker.value,
                size = 50.dp,
            )
            // Confirm hides the dialog, then passes the chosen color to ViewModel.userColorChanged
            // as a packed ARGB Int from toArgb.
            Button(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                onClick = {
                    showColorPickerDialog.value = false
                    ViewModel.userColorChanged(currentColorForPicker.value.toArgb())
                }
            ) {
                Text(text = "Confirmar")
            }
            // Cancel only hides the dialog and does not reset currentColorForPicker, so the state
            // keeps the last color the picker reported.
            Button(
                modifier = Modifier.align(Alignment.CenterHorizontally), onClick = {
                    showColorPickerDialog.value = false
                }
            ) {
                Text("Cancelar")
            }
        }
    }
}
