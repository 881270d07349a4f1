/*
 * Shows a rounded panel with two equal full-width buttons stacked vertically, and each tap is
 * forwarded to a callback supplied by the caller. The dialog keeps no state, so what a choice does
 * is decided entirely by the caller. A preview function renders it with empty callbacks.
 */
package app.norvinia.ps2.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.norvinia.ps2.Style

/**
 * The first lambda runs for the upper button and the second for the lower one, so the argument
 * order must follow the button order.
 */
@Composable
fun ChooseEmu(
    onPCSX2: () -> Unit,
    onPLAY: () -> Unit,
) {
    // The background is drawn with the same 8dp rounded shape as the buttons, and wrapContentSize
    // lets the panel shrink to fit its content.
    Box(
        modifier = Modifier
            .background(Style.Color.background2, RoundedCornerShape(8.dp))
            .wrapContentSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(modifier = Modifier.size(10.dp))
            // fillMaxWidth combined with each button's 10dp horizontal padding leaves an equal
            // 10dp margin on both sides.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A fixed 44dp height and colors taken from Style replace the Material defaults,
                // so both buttons look the same.
                Button(onClick = { onPCSX2() }, modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .fillMaxWidth()
                    .height(44.dp), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Style.Color.background, contentColor = Style.Color.textColor)) {
                    Text("PCSX2", style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.W500))
                }
                Spacer(modifier = Modifier.size(10.dp))
                Button(onClick = { onPLAY() }, modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .fillMaxWidth()
                    .height(44.dp), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Style.Color.background, contentColor = Style.Color.textColor)) {
                    Text("Play!", style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.W500))
                }
            }
            // This 10dp spacer matches the one at the top, keeping the margins symmetric.
            Spacer(modifier = Modifier.size(10.dp))
        }
    }
}

@Preview
@Composable
fun PreviewDialog() {
    // The callbacks are empty, so taps do nothing in the preview.
    ChooseEmu({}, {})
}
