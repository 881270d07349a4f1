package app.norvinia.ps2.norvinia

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.lib.DriveWork
import app.norvinia.ps2.user.UserService
import app.norvinia.ps2.user.dialogs.LoadingDialogController
import standin.signin.GoogleSignInStandIn

/** How a Google sign-in (or a Drive authorization) ended. */
sealed class GoogleLoginResult {
    /** Signed in with Google and on the user server; [driveGranted]: Drive access was given too. */
    data class Success(val driveGranted: Boolean = false) : GoogleLoginResult()
    object Cancelled : GoogleLoginResult()
    object Failed : GoogleLoginResult()
}

/**
 * The user's Google account: sign-in (Google, then the user server through [UserService]),
 * silent access tokens, Drive authorization, and sign-out.
 */
object LoginWithGoogle {

    val LOGIN_SCOPES = listOf("openid", "email", "profile")
    private val DRIVE_SCOPES = listOf("https://www.googleapis.com/auth/drive.appdata")

    class GoogleAccount(val id: String, val email: String, val displayName: String?, val photoUrl: String?)

    /** The signed-in Google account, or null; screens that read it follow its changes. */
    var account: GoogleAccount? by mutableStateOf(null)
        private set

    @Volatile
    private var loaded = false

    private val main = Handler(Looper.getMainLooper())

    private fun GoogleSignInStandIn.Account.toAccount() = GoogleAccount(id, email, displayName, photoUrl)

    /**
     * Restores the account signed in on an earlier run, and Drive when its access was given then,
     * with Drive's file totals listed as after the permission request.
     */
    fun ensureLoaded(context: Context) {
        if (loaded) return
        account = GoogleSignInStandIn.lastSignedInAccount(context.applicationContext)?.toAccount()
        loaded = true
        val current = account
        if (current != null && GoogleSignInStandIn.hasGranted(context.applicationContext, DRIVE_SCOPES)) {
            driveAuthorized(context.applicationContext, current)
            DriveWork().listFiles()
        }
    }

    fun isLogged(): Boolean = account != null

    /**
     * Signs in with the device's Google account, then on the user server. [requestDrive]: asks for
     * Drive access too. [launchConsent] starts a consent screen when Google asks for one; its
     * result goes to [onConsentResult]. [scopes]: extra scopes (none needed here).
     */
    fun signIn(
        activity: Activity,
        requestDrive: Boolean,
        launchConsent: (IntentSenderRequest) -> Unit,
        @Suppress("UNUSED_PARAMETER") scopes: List<String>?,
        onResult: (GoogleLoginResult) -> Unit,
    ) {
        GoogleSignInStandIn.signIn(activity) { signed ->
            if (signed == null) {
                onResult(GoogleLoginResult.Cancelled)
                return@signIn
            }
            account = signed.toAccount()
            loaded = true
            UserService.loginWithIdToken(
                activity,
                GoogleSignInStandIn.idToken(signed),
                onLogin = {
                    main.post {
                        if (requestDrive) requestDrivePermission(activity, launchConsent, onResult)
                        else onResult(GoogleLoginResult.Success(false))
                    }
                },
                onError = {
                    // Not signed in on the user server: the Google sign-in is undone too, so
                    // "logged" means the same everywhere.
                    GoogleSignInStandIn.signOut(activity) {
                        account = null
                        onResult(GoogleLoginResult.Failed)
                    }
                },
            )
        }
    }

    /**
     * Asks for access to the app's Drive folder (signing in first when needed); once given, the
     * Drive client is built and Drive is marked ready.
     */
    fun requestDrivePermission(
        activity: Activity,
        launch: (IntentSenderRequest) -> Unit,
        callback: (GoogleLoginResult) -> Unit,
    ) {
        ensureLoaded(activity)
        val current = account
        if (current == null) {
            signIn(activity, true, launch, null, callback)
            return
        }
        if (!GoogleSignInStandIn.authorize(activity, DRIVE_SCOPES)) {
            callback(GoogleLoginResult.Failed)
            return
        }
        driveAuthorized(activity, current)
        callback(GoogleLoginResult.Success(true))
    }

    private fun driveAuthorized(context: Context, current: GoogleAccount) {
        DriveWork().setupDriveClient(context, current.email)
        DriveWork.setReady(true)
    }

    /** The result of a consent screen started through a launch callback above. */
    fun onConsentResult(activity: Activity, resultCode: Int, data: Intent?, callback: (GoogleLoginResult) -> Unit) {
        val current = account
        if (resultCode != Activity.RESULT_OK || current == null) {
            callback(GoogleLoginResult.Cancelled)
            return
        }
        driveAuthorized(activity, current)
        callback(GoogleLoginResult.Success(true))
    }

    /** An OAuth access token for [scopes] without any screen, or null (signed out). */
    fun silentToken(context: Context, scopes: List<String>, callback: (String?) -> Unit) {
        GoogleSignInStandIn.accessToken(context.applicationContext, scopes, callback)
    }

    fun logout(context: Context, onDone: () -> Unit) {
        GoogleSignInStandIn.signOut(context.applicationContext) {
            account = null
            DriveWork.setReady(false)
            onDone()
        }
    }
}

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * A function that starts the Google sign-in from a composable. [onLaunchError] runs when it cannot
 * start; [onResult] gets how it ended. The loading dialog is hidden after a successful sign-in.
 */
@Composable
fun rememberGoogleLogin(
    onLaunchError: (String?) -> Unit = {},
    onResult: (GoogleLoginResult) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val currentOnResult by rememberUpdatedState(onResult)
    val currentOnLaunchError by rememberUpdatedState(onLaunchError)
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { res ->
        val activity = context.findActivity() ?: return@rememberLauncherForActivityResult
        LoginWithGoogle.onConsentResult(activity, res.resultCode, res.data) { currentOnResult(it) }
    }
    return remember(context, consent) {
        {
            val activity = context.findActivity()
            if (activity == null) {
                currentOnLaunchError(null)
            } else {
                LoginWithGoogle.signIn(activity, false, { consent.launch(it) }, null) { result ->
                    if (result is GoogleLoginResult.Success) LoadingDialogController.hide()
                    currentOnResult(result)
                }
            }
        }
    }
}
