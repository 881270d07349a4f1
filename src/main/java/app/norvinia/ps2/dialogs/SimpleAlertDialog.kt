/*
 * Draws the body of a two-button confirmation prompt in Compose: a bold centred title, a centred
 * message, then a row with Cancel and OK buttons. Each button's click goes straight to one of the
 * caller's two callbacks. The composable keeps no state, so showing, hiding or acting on the
 * prompt is left to the caller.
 */
package app.norvinia.ps2.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.norvinia.ps2.Style

@Composable
fun SimpleAlertDialog(
    title: String,
    message: String,
    onNegativeClick: () -> Unit,
    onPositiveClick: () -> Unit
) {
    // The Row inside uses fillMaxWidth, so the dialog's width comes from the widest space the
    // caller allows, not from the length of the text.
    Box(modifier = Modifier.wrapContentSize()) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                modifier = Modifier
                    .padding(top = 10.dp)
                    .align(Alignment.CenterHorizontally),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = message,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .align(Alignment.CenterHorizontally)
            )
            Spacer(modifier = Modifier.size(12.dp))

            // Arrangement.Start has no visible effect here, because the weighted buttons and the
            // spacer use up the whole row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons have weight 0.5, so they split evenly the row width left after the
                // 10 dp spacer. Each button's outer 10 dp padding sits inside its own share, so
                // the gap at each edge matches the middle gap.
                Button(
                    onClick = onNegativeClick,
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .weight(0.5f)
                        .fillMaxWidth()
                        .height(44.dp),
                    enabled = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Style.Color.background4,
                        contentColor = Style.Color.textColor3,
                    ),
                    content = { Text(text = "Cancel") }
                )
                Spacer(modifier = Modifier.size(10.dp))

                // The OK button is styled the same way as Cancel but uses the green container, and
                // it has the same weight and height so the two buttons stay the same size.
                Button(
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .weight(0.5f)
                        .fillMaxWidth()
                        .height(44.dp),
                    enabled = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Style.Color.green,
                        contentColor = Style.Color.background,
                    ),
                    onClick = onPositiveClick
                ) {
                    Text(text = "OK")
                }
            }
            Spacer(modifier = Modifier.size(10.dp))
        }
    }
}

@Composable
@Preview
fun PreviewMyButton() {
    // Uses placeholder text and no-op callbacks, so clicking either button in the preview does
    // nothing.
    SimpleAlertDialog("opa", "opa", {}, {})
}
