package app.norvinia.ps2.norvinia.dialogs

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.pm.PackageInfoCompat
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.SharedPreferencesManager

private const val NOTICED_VERSION_KEY = "app_update_noticed_version"

/**
 * Tells once that the app was updated: shown on the first start of a new version when an older
 * one ran before (a fresh install only records its version).
 */
@Composable
fun AppUpdateNoticeDialog() {
    val context = LocalContext.current
    val visible = remember { mutableStateOf(shouldNoticeUpdate(context)) }
    if (!visible.value) return
    val close = { visible.value = false }
    DialogCard(stringResource(R.string.app_update_notice), stringResource(R.string.app_update_notice_mesage), onBackdrop = close) {
        DialogButton(stringResource(R.string.close), onClick = close)
    }
}

/** True once per update; records the running version either way. */
private fun shouldNoticeUpdate(context: Context): Boolean {
    val version = try {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    } catch (e: Exception) {
        return false
    }
    val noticed = SharedPreferencesManager.getLong(context, NOTICED_VERSION_KEY)
    if (noticed == version) return false
    SharedPreferencesManager.setLong(context, NOTICED_VERSION_KEY, version)
    return noticed != 0L
}
