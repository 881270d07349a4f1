/*
 * Decides when to ask for an app rating and draws that request as a DialogCard with five stars and
 * two buttons. AppReviewController keeps the visibility in one shared Compose state and persists
 * two preferences: a done flag written by rate, and a timestamp written by later, which a backdrop
 * tap also calls. showDialogIfAvailable checks both before making the dialog visible.
 */
package app.norvinia.ps2.norvinia.dialogs

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.SharedPreferencesManager
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.Utils
import java.util.concurrent.TimeUnit

/**
 * "Rate the app" request, shown after a good game review: never again once the user went to the
 * store, and not within [LATER_DAYS] days of a "later".
 */
object AppReviewController {
    private const val DONE_KEY = "app_review_done"
    private const val LATER_KEY = "app_review_later_time"
    private const val LATER_DAYS = 7L
    private const val STORE_LINK = "https://play.google.com/store/apps/details?id=app.norvinia.ps2"

    val visible = mutableStateOf(false)

    fun showDialogIfAvailable(context: Context) {
        if (SharedPreferencesManager.getBoolean(context, DONE_KEY)) return
        val later = SharedPreferencesManager.getLong(context, LATER_KEY)
        // A stored time of 0 means no "later" was recorded. Example: a "later" on day 0 blocks the
        // request on day 3 (3 < 7 days) and lets it through on day 8.
        if (later != 0L && System.currentTimeMillis() - later < TimeUnit.DAYS.toMillis(LATER_DAYS)) return
        visible.value = true
    }

    fun rate(context: Context) {
        // The done flag is saved before the store link is opened, so it stays set even if opening
        // the link throws.
        SharedPreferencesManager.setBoolean(context, DONE_KEY, true)
        visible.value = false
        Utils.openUrl(context, STORE_LINK)
    }

    fun later(context: Context) {
        SharedPreferencesManager.setLong(context, LATER_KEY, System.currentTimeMillis())
        visible.value = false
    }
}

@Composable
fun AppReviewDialog(activity: Activity) {
    if (!AppReviewController.visible.value) return
    DialogCard(
        stringResource(R.string.app_review_title),
        stringResource(R.string.app_review_message),
        onBackdrop = { AppReviewController.later(activity) }
    ) {
        Row(Modifier.padding(top = 8.dp)) {
            // Each star remembers its own filled flag and starts its own effect keyed on Unit, so
            // appReviewFillDelay runs once per star, with that star's index, when the dialog
            // enters composition.
            for (i in 0 until 5) {
                val filled = remember { mutableStateOf(false) }
                LaunchedEffect(Unit) { appReviewFillDelay(i, filled) }
                Image(
                    painter = painterResource(R.drawable.star_full),
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    colorFilter = ColorFilter.tint(if (filled.value) Style.Color.yellow else Style.Color.textColor4)
                )
            }
        }
        DialogButton(stringResource(R.string.app_review_yes)) { AppReviewController.rate(activity) }
        DialogButton(stringResource(R.string.app_review_later), primary = false) { AppReviewController.later(activity) }
    }
}
