/*
 * Shows a full-screen Compose dialog for setting a username the first time or changing it later,
 * and shows it only while SetUsernameDialogController.visible is true. SetUsernameDialog owns the
 * local state: the text, the notifications toggle, the submitting flag and the error message. It
 * passes these values and callbacks to the stateless SetUsernameDialogContent, which draws either
 * the form or a loading animation. Saving goes through UserService.setUsername and hides the
 * controller on success. Turning notifications on goes through a permission check and, on Android
 * 13 and later, a runtime POST_NOTIFICATIONS request whose result updates the toggle.
 */
package app.norvinia.ps2.user.dialogs

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.views.LoadingAnimation
import app.norvinia.ps2.user.UserService

/**
 * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices are
 * treated as granted. The result seeds the toggle and decides whether a permission request is
 * needed.
 */
fun hasNotificationPermission(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
    } else {
        true
    }
}

/**
 * Opens the system notification settings page for this package. FLAG_ACTIVITY_NEW_TASK lets
 * startActivity work when the context is not an Activity. It is called only after a denial for
 * which the system will no longer show the prompt.
 */
fun openAppNotificationSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
        putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}

/**
 * Dialog for setting (or, when editing, changing) the username, with an
 * optional notifications toggle on first set.
 */
@Composable
fun SetUsernameDialog() {
    // Returning before any remember call drops all local state when the dialog is hidden, so each
    // new showing starts with a fresh text, toggle, submitting flag and error.
    if (!SetUsernameDialogController.visible.value) return

    val context = LocalContext.current

    // This flag selects the prefill, whether the dialog can be dismissed, whether the
    // notifications row is shown and whether Cancel is shown.
    val editing = SetUsernameDialogController.editing.value

    // Keyed on editing, so a change of mode resets the text: editing prefills editInitial, while a
    // first set starts empty.
    var username by remember(editing) {
        mutableStateOf(if (editing) SetUsernameDialogController.editInitial else "")
    }
    // Starts on when the permission is already granted, and on every device below API 33.
    var notificationsEnabled by remember { mutableStateOf(hasNotificationPermission(context)) }
    // While true, the form is replaced by the loading animation, so Save cannot be pressed again
    // during a request.
    var submitting by remember { mutableStateOf(false) }
    // Shown under the rules text and cleared on every keystroke by onUsernameChange.
    var error by remember { mutableStateOf<String?>(null) }

    // Registered on every composition while visible, as the activity-result API requires. The
    // toggle changes only here after a request, never optimistically.
    val notificationsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            notificationsEnabled = granted
            if (granted) {
                // Notifications are enabled at once and the callback result is ignored. A later
                // first-time save with the toggle on calls enableNotifications again.
                UserService.enableNotifications(context) { }
            } else {
                // Declined: ask again if the system still shows a rationale,
                // otherwise send the user to the app's notification settings.
                val activity = context as? Activity
                // The rationale check is true only when the system would still show the prompt. If
                // the context is not an Activity it counts as false, and the settings path is
                // taken.
                val willPromptAgain = activity != null &&
                        activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
                if (willPromptAgain) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.notif_permission_try_again),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.notif_permission_open_settings),
                        Toast.LENGTH_LONG
                    ).show()
                    // The long toast is shown first so its text stays visible while the settings
                    // screen opens.
                    openAppNotificationSettings(context)
                }
            }
        }
    )

    // If the permission is already granted, the toggle turns on and notifications are enabled with
    // no prompt. On API 33 or later without the grant, it launches the request and leaves the
    // toggle to the launcher result.
    fun requestNotifications() {
        if (hasNotificationPermission(context)) {
            // Already granted — no need to request again.
            notificationsEnabled = true
            UserService.enableNotifications(context) { }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationsLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            notificationsEnabled = true
        }
    }

    // In edit mode, back press, outside taps and onDismissRequest all hide the dialog. On a first
    // set every dismissal is disabled, so only a successful save closes it. Turning off
    // usePlatformDefaultWidth lets the content Box fill the screen.
    Dialog(
        onDismissRequest = {
            if (editing) SetUsernameDialogController.hide()
        },
        properties = DialogProperties(
            dismissOnBackPress = editing,
            dismissOnClickOutside = editing,
            usePlatformDefaultWidth = false
        )
    ) {
        // Edge-to-edge dialog window with a light 0.1 scrim.
        val dialogView = LocalView.current
        // Runs once per dialog composition. The dialog view's parent is a DialogWindowProvider
        // that gives access to the window. Turning off decorFitsSystemWindows lets the content
        // draw behind the system bars, and the keyboard is then handled by imePadding below.
        LaunchedEffect(Unit) {
            val window = (dialogView.parent as? DialogWindowProvider)?.window
            if (window != null) {
                WindowCompat.setDecorFitsSystemWindows(window, false)
                window.setDimAmount(0.1f)
            }
        }

        // In edit mode an unchanged name, after trimming, closes the dialog without calling
        // UserService. For example, with editInitial "sam", typing " sam " trims to "sam" and just
        // hides the dialog.
        fun save() {
            if (editing && username.trim() == SetUsernameDialogController.editInitial) {
                SetUsernameDialogController.hide()
                return
            }
            submitting = true
            // The trimmed text is what gets validated and sent. The callback gives success and an
            // optional message, and submitting is reset on both paths so the form comes back after
            // a failure.
            UserService.setUsername(context, username.trim()) { success, msg ->
                if (success) {
                    // Enable push notifications only when first setting the
                    // username; the notifications section isn't shown when editing.
                    if (notificationsEnabled && !editing) {
                        UserService.enableNotifications(context) { }
                    }
                    // Submitting is cleared before hiding. The toast uses the captured context, so
                    // it still shows after the dialog is gone.
                    submitting = false
                    SetUsernameDialogController.hide()
                    Toast.makeText(
                        context,
                        context.getString(R.string.username_saved),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    submitting = false
                    // A null message from the service falls back to the generic failure string.
                    error = msg ?: context.getString(R.string.username_save_failed)
                }
            }
        }

        // Centered; scrolls if the keyboard pushes the content past the
        // available height.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.Center
        ) {
            // The content composable stays stateless: every change comes back through these
            // lambdas into the state above.
            SetUsernameDialogContent(
                username = username,
                onUsernameChange = { raw -> username = raw.take(25); error = null },
                notificationsEnabled = notificationsEnabled,
                onNotificationsToggle = { wantOn ->
                    if (wantOn) requestNotifications() else { notificationsEnabled = false }
                },
                submitting = submitting,
                error = error,
                onSave = ::save,
                editing = editing,
                onCancel = { SetUsernameDialogController.hide() }
            )
        }
    }
}

/**
 * Draws from its parameters only and reports every action through callbacks. The defaults of
 * editing false and a no-op onCancel give the first-set layout.
 */
@Composable
fun SetUsernameDialogContent(
    username: String,
    onUsernameChange: (String) -> Unit,
    notificationsEnabled: Boolean,
    onNotificationsToggle: (Boolean) -> Unit,
    submitting: Boolean,
    error: String?,
    onSave: () -> Unit,
    editing: Boolean = false,
    onCancel: () -> Unit = {}
) {
    // Validity is checked on trimmed text, which matches what save sends. It decides both the Save
    // button's color and whether the button can be clicked.
    val validUsername = UserService.isValidUsername(username.trim())

    // Modifier order matters here: the outer padding gives a 22dp margin, the shadow and clip
    // share the 12dp rounded shape, and the background is drawn before the 16dp inner padding so
    // the card color fills behind the content.
    Box(
        modifier = Modifier
            .padding(22.dp)
            .shadow(
                elevation = 24.dp,
                shape = RoundedCornerShape(12.dp),
                ambientColor = Style.Color.primary,
                spotColor = Style.Color.primary
            )
            .clip(RoundedCornerShape(12.dp))
            .background(color = Style.Color.background4)
            .padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // While submitting, the whole form, including the Save button, is replaced by a box of
        // fixed 120dp height holding a 52dp loading animation.
        if (submitting) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier.size(52.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    LoadingAnimation()
                }
            }
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Title and subtitle choose their strings by mode, using the change-username texts
                // when editing.
                Text(
                    text = stringResource(
                        if (editing) R.string.useropts_change_username else R.string.username_dialog_title
                    ),
                    color = Style.Color.textColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.size(4.dp))
                Text(
                    text = stringResource(
                        if (editing) R.string.username_change_subtitle else R.string.username_dialog_subtitle
                    ),
                    color = Style.Color.textColor3,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.size(12.dp))
                // The field shows the raw, untrimmed text. Trimming happens only for validation
                // and saving, so spaces the user types stay visible.
                OutlinedTextField(
                    value = username,
                    onValueChange = onUsernameChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Style.Color.background2),
                    textStyle = TextStyle(color = Style.Color.textColor),
                    placeholder = {
                        Text(
                            text = stringResource(R.string.username_placeholder),
                            color = Style.Color.textColor3
                        )
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Style.Color.primary,
                        cursorColor = Style.Color.primary,
                        unfocusedBorderColor = Style.Color.textColor3
                    )
                )
                Spacer(modifier = Modifier.size(6.dp))
                Text(
                    text = stringResource(R.string.username_rules),
                    modifier = Modifier.fillMaxWidth(),
                    color = Style.Color.textColor3,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center
                )
                // The spacer sits inside the check, so no gap is left when there is no error.
                if (error != null) {
                    Spacer(modifier = Modifier.size(6.dp))
                    Text(
                        text = error,
                        color = Style.Color.red2,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // "Enable notifications" toggle. Not shown when editing an
                // existing username.
                if (!editing) {
                Spacer(modifier = Modifier.size(10.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Style.Color.background2, RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = stringResource(R.string.notif_enable_switch),
                        color = Style.Color.textColor2,
                        fontSize = 14.sp
                    )
                    // The switch shows the parent's notificationsEnabled value. On API 33 or
                    // later, turning it on has no visible effect until the permission result comes
                    // back.
                    Switch(
                        checked = notificationsEnabled,
                        onCheckedChange = onNotificationsToggle,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Style.Color.darkTextColor,
                            checkedTrackColor = Style.Color.primary,
                            uncheckedThumbColor = Style.Color.textColor3,
                            uncheckedTrackColor = Style.Color.background2
                        )
                    )
                }
                }

                Spacer(modifier = Modifier.size(16.dp))
                // The Save button is a clickable Box. While the trimmed name is invalid it is
                // greyed out and ignores taps.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (validUsername) Style.Color.primary else Style.Color.background3
                        )
                        .clickable(enabled = validUsername, onClick = { onSave() }),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.username_save),
                        color = if (validUsername) Style.Color.darkTextColor else Style.Color.textColor3,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Cancel appears only when editing, matching the dismissal rules: a first set
                // offers no way to close except a successful save.
                if (editing) {
                    Spacer(modifier = Modifier.size(6.dp))
                    Text(
                        text = stringResource(android.R.string.cancel),
                        color = Style.Color.textColor3,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onCancel() }
                            .padding(horizontal = 16.dp, vertical = 10.dp)
                    )
                }
            }
        }
    }
}
