/*
 * Shows a bouncing loading spinner, either filling its parent or centred in a dialog. The spinner
 * is an Android SpinKitView embedded in Compose. The dialog reports dismissal only by calling
 * setShowDialog(false), so the caller owns the visibility flag and must stop composing the dialog.
 */
package app.norvinia.ps2.norvinia.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import app.norvinia.ps2.R
import com.github.ybq.android.spinkit.SpinKitView
import com.github.ybq.android.spinkit.style.DoubleBounce

@Composable
fun LoadingAnimation() {
    // The view is built from the composition's Android context and tinted with the app's primary
    // colour before AndroidView receives it.
    val spinKitView = SpinKitView(LocalContext.current)
    spinKitView.setColor(ContextCompat.getColor(LocalContext.current, R.color.primary))
    spinKitView.setIndeterminateDrawable(DoubleBounce())
    // The spinner stretches to the parent's bounds, so the enclosing box sets its size.
    AndroidView({ spinKitView }, modifier = Modifier
        .fillMaxWidth()
        .fillMaxHeight()
        )
}

@Composable
fun LoadingAnimationDialog(setShowDialog: (Boolean) -> Unit) {
    // A back press goes through onDismissRequest and sends the same false as a tap.
    Dialog(
        onDismissRequest = { setShowDialog(false) },
        properties = DialogProperties()
    ) {
        // Full-screen area that dismisses the dialog when tapped
        Box(modifier = Modifier
            .fillMaxSize()
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                // With no indication set, a tap anywhere dismisses without a ripple.
                setShowDialog(false)
            }, contentAlignment = Alignment.Center) {
            //Dialog
            Box(modifier = Modifier
                .fillMaxWidth()
                .height(120.dp), contentAlignment = Alignment.Center
            ) {
                // This 52 dp box caps the spinner; without it the spinner would fill the 120 dp
                // row.
                Box(modifier = Modifier
                    .width(52.dp)
                    .height(52.dp), contentAlignment = Alignment.TopStart) {
                    LoadingAnimation()
                }
            }
        }
    }
}
