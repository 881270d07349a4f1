/*
 * Provides the shared dialog frame and button used by the dialogs in this package. DialogCard lays
 * a full-screen dimmed Box over whatever is below it, centres a rounded card at 80% of the width,
 * and stacks a bold title, an optional message and the caller's content in one centred column.
 * DialogButton is meant to be called inside that content and adds its own top gap, so consecutive
 * buttons come out evenly spaced.
 */
package app.norvinia.ps2.norvinia.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.norvinia.Style

/**
 * The main screen's dialog look (as SupportDialog and DeleteGame): a dimmed backdrop over the whole
 * screen and a centred card with a title and a message. A tap on the backdrop runs [onBackdrop]
 * (null: the tap is only swallowed).
 */
@Composable
internal fun DialogCard(
    title: String,
    message: String?,
    onBackdrop: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Style.Color.backgroundDialog)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onBackdrop?.invoke() }
    ) {
        Box(
            Modifier
                .fillMaxWidth(0.8f)
                .clip(RoundedCornerShape(8.dp))
                .background(Style.Color.background3)
                .align(Alignment.Center)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .padding(8.dp)
        ) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(title, style = TextStyle(color = Style.Color.textColor, fontSize = 17.sp, fontWeight = FontWeight.Bold), textAlign = TextAlign.Center)
                // With a null message neither the spacer nor the text is emitted, which leaves the
                // title directly above the content.
                if (message != null) {
                    Spacer(Modifier.size(6.dp))
                    Text(message, style = TextStyle(color = Style.Color.textColor, fontSize = 14.sp), textAlign = TextAlign.Center)
                }
                content()
            }
        }
    }
}

/** Full-width 32dp button of a [DialogCard]; [primary] false draws the quieter variant. */
@Composable
internal fun DialogButton(text: String, primary: Boolean = true, onClick: () -> Unit) {
    // The gap is placed above every button, including the first, separating it from the message or
    // from the previous button.
    Spacer(Modifier.size(6.dp))
    Box(
        Modifier
            .fillMaxWidth()
            .height(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (primary) Style.Color.primary else Style.Color.background4)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            style = TextStyle(
                color = if (primary) Style.Color.darkTextColor else Style.Color.textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}
