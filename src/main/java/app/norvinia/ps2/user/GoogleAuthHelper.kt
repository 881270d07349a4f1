/*
 * Gets a Google ID token through Credential Manager and returns it with the account's display name
 * and photo URL. signIn first asks only for accounts already authorized for this app. If that
 * finds nothing, or fails for any reason other than cancellation, requestSignInWithGoogle shows
 * the explicit sign-in sheet. parseGoogleCredential then turns whichever credential arrives into a
 * GoogleUser. clearCredentialState is independent of that flow and resets the system credential
 * state.
 */
package app.norvinia.ps2.user

import android.app.Activity
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import android.content.Context

/**
 * Thin wrapper around `androidx.credentials.CredentialManager` for
 * Google sign-in: first asks for an ID token from an already authorized
 * account, falls back to the "Sign in with Google" sheet if needed, and
 * hands the token back to the caller.
 */
object GoogleAuthHelper {

    private const val TAG = "USER_AUTH"

    data class GoogleUser(
        val idToken: String,
        val displayName: String?,
        val photoUrl: String?,
    )

    /**
     * Launches the Credential Manager flow. Returns null on cancel or
     * unrecoverable error.
     */
    suspend fun signIn(activity: Activity): GoogleUser? {
        /**
         * The client id comes from UserService; when it is blank, no request is made and signIn
         * returns null at once.
         */
        val serverClientId = UserService.serverClientId(activity)
        if (serverClientId.isBlank()) return null
        val manager = CredentialManager.create(activity)
        /**
         * Auto-select is off, so even a single authorized account is shown for the user to confirm
         * rather than picked automatically.
         */
        val silentRequest = GetCredentialRequest.Builder()
            .addCredentialOption(
                GetGoogleIdOption.Builder()
                    .setServerClientId(serverClientId)
                    // Only accounts already authorized for this app.
                    .setFilterByAuthorizedAccounts(true)
                    .setAutoSelectEnabled(false)
                    .build(),
            )
            .build()

        /**
         * The fallback branches return a nullable Credential, so credential is null when the
         * explicit sheet is dismissed or fails.
         */
        val credential = try {
            manager.getCredential(activity, silentRequest).credential
        } catch (_: NoCredentialException) {
            // No authorized account yet — fall through to the
            // explicit "Sign in with Google" sheet.
            requestSignInWithGoogle(activity, manager, serverClientId)
        } catch (_: GetCredentialCancellationException) {
            // Cancelling the first prompt ends the flow here, and the explicit sign-in sheet is
            // not offered.
            return null
        } catch (e: GetCredentialException) {
            // Any other GetCredentialException is logged and then still retried through the
            // explicit sign-in sheet.
            Log.w(TAG, "credential manager silent get failed", e)
            requestSignInWithGoogle(activity, manager, serverClientId)
        }

        if (credential == null) return null
        return parseGoogleCredential(credential)
    }

    /**
     * Turns cancellation and logged GetCredentialException failures into null, so signIn gets no
     * exception from these two cases.
     */
    private suspend fun requestSignInWithGoogle(
        activity: Activity,
        credentialManager: CredentialManager,
        serverClientId: String,
    ): Credential? {
        return try {
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(
                    GetSignInWithGoogleOption.Builder(serverClientId).build(),
                )
                .build()
            credentialManager.getCredential(activity, request).credential
        } catch (_: GetCredentialCancellationException) {
            null
        } catch (e: GetCredentialException) {
            Log.w(TAG, "sign-in with google failed", e)
            null
        }
    }

    private fun parseGoogleCredential(credential: Credential): GoogleUser? {
        // Only a CustomCredential whose type is the Google ID token type is accepted; any other
        // credential is logged by class name and dropped.
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            Log.w(TAG, "unexpected credential type: ${credential.javaClass.simpleName}")
            return null
        }
        return try {
            val token = GoogleIdTokenCredential.createFrom(credential.data)
            // displayName falls back to givenName when the token has no full name, and photoUrl
            // stays null when there is no profile picture.
            GoogleUser(
                idToken = token.idToken,
                displayName = token.displayName ?: token.givenName,
                photoUrl = token.profilePictureUri?.toString(),
            )
        } catch (e: GoogleIdTokenParsingException) {
            Log.w(TAG, "invalid google id token", e)
            null
        }
    }

    /**
     * Clears the system-level Credential Manager state; failures are
     * only logged.
     */
    suspend fun clearCredentialState(context: Context) {
        // Creating the manager is also inside the try, so an exception from either step is caught
        // and only logged, and callers get no sign of failure.
        try {
            val manager = CredentialManager.create(context)
            manager.clearCredentialState(ClearCredentialStateRequest())
        } catch (e: Exception) {
            Log.w(TAG, "clearCredentialState failed", e)
        }
    }
}
