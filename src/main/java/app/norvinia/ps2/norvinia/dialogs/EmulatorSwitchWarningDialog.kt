/*
 * Shows a modal warning dialog whose visibility and confirm action come from an
 * EmulatorSwitchWarningController. The dialog reads controller.showDialog on each composition and
 * writes it back to false when it closes. A small alert badge, a title, a centred message and an
 * OK button are stacked vertically. A preview composes the dialog with a fresh controller already
 * set to visible.
 */
package app.norvinia.ps2.norvinia.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style

/**
 * Emits nothing unless controller.showDialog is true, so the caller opens the dialog by setting
 * that flag and setting onConfirm beforehand if it needs one.
 */
@Composable
fun EmulatorSwitchWarningDialog(controller: EmulatorSwitchWarningController) {
    if (controller.showDialog) {
        // Back press and outside taps only clear showDialog, so dismissing this way never runs
        // onConfirm; only the OK button does.
        Dialog(onDismissRequest = {controller.showDialog = false},
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true
            )) {
            // The shape given to background rounds only the painted fill; the content inside is
            // not clipped.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Style.Color.background, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier
                        .padding(10.dp)
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    AlertIcon()
                    Spacer(modifier = Modifier.size(6.dp))
                    Text(stringResource(R.string.emulator_switch_warning_title),
                        style = TextStyle(
                            fontSize = 17.sp,
                            color = Style.Color.yellow,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Spacer(modifier = Modifier.size(6.dp))

                    // The 18dp horizontal padding keeps the centred, wrapped message lines clear
                    // of the dialog edges.
                    Text(
                        stringResource(R.string.emulator_switch_warning_msg),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 0.dp),
                        style = TextStyle(
                            fontSize = 14.sp,
                            color = Style.Color.textColor
                        )
                    )

                    Spacer(modifier = Modifier.size(8.dp))

                    // The clip comes before background and clickable, so both the primary fill and
                    // the press ripple follow the 8dp rounded corners.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(32.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Style.Color.primary)
                            .clickable {
                                // onConfirm runs before the dialog is hidden; when it is null the
                                // button only closes the dialog.
                                controller.onConfirm?.invoke()
                                controller.showDialog = false
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // The label is a literal string, unlike the title and message, which come
                        // from string resources.
                        Text("OK",
                            style = TextStyle(
                                fontSize = 14.sp,
                                color = Style.Color.darkTextColor,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }

            }
        }
    }
}

/**
 * Draws a 26dp yellow circle with an 18dp warning icon in the background colour, shifted up 2dp
 * inside it. Its colours come from app.norvinia.ps2.Style, not the Style imported for the dialog.
 */
@Composable
fun AlertIcon() {
    Box(
        modifier = Modifier
            .padding(bottom = 3.dp)
            .size(26.dp)
            .background(app.norvinia.ps2.Style.Color.yellow, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(R.drawable.warning_icon),
            contentDescription = "warning",
            modifier = Modifier.size(18.dp).offset(y = (-2).dp),
            tint = app.norvinia.ps2.Style.Color.background
        )
    }
}

/**
 * Sets only showDialog on a new controller so the preview renders the open dialog; onConfirm is
 * not set here.
 */
@Composable
@Preview
fun EmulatorSwitchWarningDialogPreview() {
    val controller = EmulatorSwitchWarningController()

    controller.showDialog = true

    EmulatorSwitchWarningDialog(controller)
}
