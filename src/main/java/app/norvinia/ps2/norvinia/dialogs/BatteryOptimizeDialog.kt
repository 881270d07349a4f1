package app.norvinia.ps2.norvinia.dialogs

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.SharedPreferencesManager

/**
 * Asks once to let the app run unrestricted by battery optimisation, so game downloads go on in
 * the background. [onAllowed] runs when the system reports the exemption.
 */
class BatteryOptimizeController {
    val visible = mutableStateOf(false)

    /** Shows the request unless the app is exempt already or it was asked before. */
    fun showIfNeeded(context: Context) {
        if (SharedPreferencesManager.getBoolean(context, ASKED_KEY)) return
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(context.packageName)) return
        SharedPreferencesManager.setBoolean(context, ASKED_KEY, true)
        visible.value = true
    }

    fun onAllowed() {
        visible.value = false
    }

    fun hide() {
        visible.value = false
    }

    private companion object {
        const val ASKED_KEY = "battery_optimize_asked"
    }
}

@SuppressLint("BatteryLife")
@Composable
fun BatteryOptimizeDialog(controller: BatteryOptimizeController) {
    if (!controller.visible.value) return
    val context = LocalContext.current
    // Closes the dialog by itself once the user has granted the exemption in the system screen.
    LaunchedEffect(Unit) { waitForBatteryOptimizeAllowed(context, controller) }
    DialogCard(stringResource(R.string.battery_optimize_dialog), null, onBackdrop = { controller.hide() }) {
        DialogButton(stringResource(R.string.allow)) {
            try {
                context.startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName))
                )
            } catch (e: Exception) {
                controller.hide()
            }
        }
        DialogButton(stringResource(R.string.later), primary = false) { controller.hide() }
    }
}
