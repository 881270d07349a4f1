package app.norvinia.ps2.norvinia.dialogs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.Utils
import kotlinx.coroutines.delay

/**
 * The one-time "follow us to play" notice before a game opens. Following a network (its page is
 * opened, then a short check) reports true; "open the game" without following reports false.
 */
object ShareAppSocialNetworkController {
    val visible = mutableStateOf(false)
    /** A network's page was opened; the notice is checking before it lets the game open. */
    val checking = mutableStateOf(false)
    private var onOpenGame: ((Boolean) -> Unit)? = null

    fun setOnOpenGame(listener: (Boolean) -> Unit) {
        onOpenGame = listener
    }

    fun show() {
        checking.value = false
        visible.value = true
    }

    /** Hides the notice and hands [followed] to the game waiting to open (once). */
    fun finish(followed: Boolean) {
        visible.value = false
        checking.value = false
        val listener = onOpenGame
        onOpenGame = null
        listener?.invoke(followed)
    }
}

@Composable
fun ShareAppSocialNetworkDialog() {
    val controller = ShareAppSocialNetworkController
    if (!controller.visible.value) return
    val context = LocalContext.current
    if (controller.checking.value) {
        LaunchedEffect(Unit) {
            delay(2000)
            controller.finish(true)
        }
    }
    DialogCard(stringResource(R.string.fallow_any_social_network), null, onBackdrop = null) {
        if (controller.checking.value) {
            Spacer(Modifier.size(6.dp))
            Text(stringResource(R.string.cheking_social_network), color = Style.Color.primary, fontSize = 14.sp)
        } else {
            DialogButton(stringResource(R.string.our_instagram)) {
                Utils.openUrl(context, "https://photos.example/studio_channel/")
                controller.checking.value = true
            }
            DialogButton(stringResource(R.string.our_yt_channel)) {
                Utils.openUrl(context, "https://videos.example/@studio_channel")
                controller.checking.value = true
            }
            DialogButton(stringResource(R.string.force_open_game), primary = false) { controller.finish(false) }
        }
    }
}
