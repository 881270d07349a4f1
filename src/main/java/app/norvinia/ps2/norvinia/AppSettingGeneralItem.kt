/*
 * Builds the general group of the settings screen as a lazy-list item, with a notifications
 * switch, a Google account row and a Google Drive sync row. The notification and login flags live
 * in remembered Compose state, seeded once from Utils and LoginWithGoogle. The Drive row instead
 * reads activity.driveWork on every recomposition. Each login launch shows the activity's loading
 * dialog, and the result callback hides it again.
 */
package app.norvinia.ps2.norvinia

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import app.norvinia.ps2.settings.views.GroupedRow
import app.norvinia.ps2.settings.views.GroupedSwitchRow
import app.norvinia.ps2.settings.views.SettingsGroup
import app.norvinia.ps2.settings.views.SettingsPalette
import app.norvinia.ps2.settings.views.SettingsSwitch
import app.norvinia.ps2.user.UserService

class AppSettingGeneralItem(
    private val activity: SettingsActivity,
    private val context: Context
) {

    @Composable
    fun LazyItemScope.Content() {
        val screen = SettingsPalette.screen

        SettingsGroup(
            title = stringResource(R.string.settings_grp_general),
            iconRes = R.drawable.settings_icon,
            iconColor = screen,
            subtitle = stringResource(R.string.settings_grp_general_sub),
        ) {
            // Seeded only on first composition, so a permission change made outside the app is not
            // seen until this item re-enters composition.
            val notificationsEnabled = remember {
                mutableStateOf(Utils.areNotificationsEnabled(context))
            }

            // The requested switch value is ignored: every tap goes through the permission
            // request, and the switch then shows only whether permission was granted.
            GroupedSwitchRow(
                title = stringResource(R.string.notifications),
                checked = notificationsEnabled.value,
                onCheckedChange = { enabled ->
                    Utils.requestNotificationPermission(context) { granted ->
                        notificationsEnabled.value = granted
                    }
                },
                subtitle = activity.capitalizeFirst(stringResource(if (notificationsEnabled.value) R.string.enabled else R.string.disabled)),
                icon = R.drawable.ic_notification,
                iconColor = screen,
            )

            val isLoggedIn = remember { mutableStateOf(LoginWithGoogle.isLogged()) }
            // Any result other than Success, such as a cancel or an error, leaves the flag false
            // and still hides the dialog opened by startGoogleLogin.
            val onLoginComplete = remember(activity) {
                { result: GoogleLoginResult ->
                    activity.loadingDialogController.setShowDialog(false)
                    isLoggedIn.value = result is GoogleLoginResult.Success
                }
            }
            val launchGoogleLogin = rememberGoogleLogin(
                onResult = onLoginComplete
            )
            // Shows the loading dialog before launching; onLoginComplete is the only place here
            // that hides it, so the two must stay paired for every launch.
            val startGoogleLogin = remember(activity, launchGoogleLogin) {
                {
                    activity.loadingDialogController.setShowDialog(true)
                    launchGoogleLogin()
                }
            }

            // When already logged in, tapping the row does nothing; logging out goes through the
            // switch instead.
            GroupedRow(
                title = activity.getString(R.string.settings_grp_google_account),
                subtitle = if (isLoggedIn.value)
                    LoginWithGoogle.account?.displayName
                else null,
                icon = R.drawable.ic_user_2,
                iconColor = screen,
                onClick = remember(startGoogleLogin) {
                    { if (!isLoggedIn.value) startGoogleLogin() }
                },
            ) {
                SettingsSwitch(
                    checked = isLoggedIn.value,
                    onCheckedChange = remember(context, startGoogleLogin) {
                        { enabled ->
                            when {
                                // Turning off clears the flag only inside the logout callback.
                                // Turning on while already logged in matches neither branch, so
                                // nothing happens.
                                !enabled -> UserService.logout(context) { isLoggedIn.value = false }
                                !isLoggedIn.value -> startGoogleLogin()
                            }
                        }
                    }
                )
            }

            // With Unit as its key, this runs once each time the group enters composition, not on
            // every recomposition.
            LaunchedEffect(Unit) { activity.syncDriveToggleState() }
            // Drive size, sync state and optional last sync date
            val sizeText = if (activity.driveWork.ready) {
                val sizeInMb = activity.bytesToMB(activity.driveWork.totalKBinDrive)
                // Example: not syncing shows the size plus the file-count text. Syncing with
                // syncTotal 10 and syncCurrent 4 shows the size plus the progress text for 4 and
                // 10. Syncing while syncTotal is still 0 shows the checking text.
                var text = when {
                    !activity.driveWork.syncing -> {
                        "$sizeInMb · ${
                            stringResource(
                                R.string.sync_file_count,
                                activity.driveWork.totalFilesInDrive
                            )
                        }"
                    }
                    activity.driveWork.syncTotal > 0 -> {
                        "$sizeInMb · ${
                            stringResource(
                                R.string.sync_progress,
                                activity.driveWork.syncCurrent,
                                activity.driveWork.syncTotal
                            )
                        }"
                    }
                    else -> {
                        "$sizeInMb · ${stringResource(R.string.sync_checking)}"
                    }
                }
                // A lastSync of zero or less adds no second line.
                if (activity.driveWork.lastSync > 0) {
                    text += "\n" + stringResource(
                        R.string.sync_last_date,
                        activity.formatSyncDate(activity.driveWork.lastSync)
                    )
                }
                text
            } else {
                null
            }

            GroupedRow(
                title = activity.getString(R.string.sync_with_google_drive),
                subtitle = sizeText,
                icon = R.drawable.ic_sync,
                iconColor = screen,
                onClick = remember(activity, context) { {
                    // The row click and the switch share this call, passing the current enabled
                    // flag and leaving the decision to the activity.
                    activity.canSyncWithGoogle(context, activity.driveWork.enabled)
                } },
            ) {
                // The sync button appears only once driveWork is ready.
                if (activity.driveWork.ready) {
                    activity.SyncButton()
                }
                // The switch shows as on only when sync is both enabled and ready, so an enabled
                // but unready drive shows as off.
                SettingsSwitch(
                    checked = activity.driveWork.enabled && activity.driveWork.ready,
                    onCheckedChange = remember(activity, context) { {
                        // The switch's new value is unused. Like the row click, it passes the
                        // current enabled flag on.
                        activity.canSyncWithGoogle(context, activity.driveWork.enabled)
                    } }
                )
            }
        }
    }
}
