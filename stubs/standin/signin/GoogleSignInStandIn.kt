// Stand-in for Google Sign-In and Google Identity authorization (the device's Google account, its
// ID token, OAuth access tokens and the Drive consent), which need Google Play services and do not
// run here. The device "has" one Google account when the system property norvinia.signin.email is
// set (display name: norvinia.signin.name, photo URL: norvinia.signin.photo); with none set,
// sign-in ends cancelled and no token is given. The signed-in account is remembered in the
// stand-in's own preferences file, as the real SDK remembers the last signed-in account.
// Authorization is granted at once (no consent screen) while the account is signed in, and kept
// until sign-out, as Google keeps an account's grants.
// Tokens are unsigned JWTs ("alg":"none"): header.payload. with the claims iss "standin", sub
// (the account id), email, name, picture, iat, and for access tokens scope; a server stand-in
// reads the account from the payload.
package standin.signin

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.json.JSONObject
import java.security.MessageDigest

object GoogleSignInStandIn {

    const val EMAIL_PROPERTY = "norvinia.signin.email"
    const val NAME_PROPERTY = "norvinia.signin.name"
    const val PHOTO_PROPERTY = "norvinia.signin.photo"

    private const val PREFS = "standin_google_signin"
    private const val KEY_EMAIL = "email"
    private const val KEY_SCOPES = "granted_scopes"

    class Account(val id: String, val email: String, val displayName: String?, val photoUrl: String?)

    /** The Google account on this device, from the system properties; null when none is set. */
    fun deviceAccount(): Account? {
        val email = System.getProperty(EMAIL_PROPERTY)?.trim().orEmpty()
        if (email.isEmpty()) return null
        val name = System.getProperty(NAME_PROPERTY)?.takeIf { it.isNotBlank() } ?: email.substringBefore('@')
        return Account(idOf(email), email, name, System.getProperty(PHOTO_PROPERTY)?.takeIf { it.isNotBlank() })
    }

    /** A stable 21-digit id for an address, like Google's account ids. */
    private fun idOf(email: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray())
        var n = 0L
        for (i in 0 until 8) n = (n shl 8) or (digest[i].toLong() and 0xff)
        return "1" + (n and Long.MAX_VALUE).toString().padStart(20, '0').takeLast(20)
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /** The account picker: answers the device's account (now signed in), or null (cancelled). */
    fun signIn(context: Context, onResult: (Account?) -> Unit) {
        val account = deviceAccount()
        if (account != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_EMAIL, account.email).apply()
        }
        post { onResult(account) }
    }

    /** The account signed in last, while it is still on the device. */
    fun lastSignedInAccount(context: Context): Account? {
        val email = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_EMAIL, null) ?: return null
        return deviceAccount()?.takeIf { it.email.equals(email, ignoreCase = true) }
    }

    fun signOut(context: Context, onDone: () -> Unit) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_EMAIL).remove(KEY_SCOPES).apply()
        post(onDone)
    }

    /** Grants [scopes] to the signed-in account without a consent screen; false when signed out. */
    fun authorize(context: Context, scopes: List<String>): Boolean {
        if (lastSignedInAccount(context) == null) return false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putStringSet(KEY_SCOPES, prefs.getStringSet(KEY_SCOPES, emptySet())!! + scopes).apply()
        return true
    }

    /** Whether [scopes] were granted to the signed-in account (on this or an earlier run). */
    fun hasGranted(context: Context, scopes: List<String>): Boolean =
        lastSignedInAccount(context) != null &&
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY_SCOPES, emptySet())!!.containsAll(scopes)

    fun idToken(account: Account): String = jwt(account, null)

    /** An OAuth access token of the signed-in account for [scopes], or null when signed out. */
    fun accessToken(context: Context, scopes: List<String>, onResult: (String?) -> Unit) {
        val account = lastSignedInAccount(context)
        post { onResult(account?.let { jwt(it, scopes.joinToString(" ")) }) }
    }

    private fun jwt(account: Account, scope: String?): String {
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        val header = Base64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray(), flags)
        val claims = JSONObject()
            .put("iss", "standin")
            .put("sub", account.id)
            .put("email", account.email)
            .put("name", account.displayName ?: "")
            .put("picture", account.photoUrl ?: "")
            .put("iat", System.currentTimeMillis() / 1000)
        if (scope != null) claims.put("scope", scope)
        return header + "." + Base64.encodeToString(claims.toString().toByteArray(), flags) + "."
    }
}
