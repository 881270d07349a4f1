/*
 * Keeps the session token in memory and mirrors it to shared preferences under a single key. load
 * reads the stored token back, while save and clear write or remove it. All three also record the
 * application context. That lets handleUnauthorized drop the stored token later without being
 * given a context.
 */
package app.norvinia.ps2.user

import android.content.Context
import app.norvinia.ps2.norvinia.SharedPreferencesManager
import app.norvinia.ps2.norvinia.models.User

object SessionManager {
    private const val SESSION_TOKEN_KEY = "APP_USER_SESSION_TOKEN"

    @Volatile
    private var appContext: Context? = null

    @Volatile
    var token: String? = null
        private set

    fun load(context: Context) {
        appContext = context.applicationContext
        token = SharedPreferencesManager.getString(context, SESSION_TOKEN_KEY)
    }

    fun save(context: Context, newToken: String) {
        appContext = context.applicationContext
        token = newToken
        SharedPreferencesManager.setString(context, SESSION_TOKEN_KEY, newToken)
    }

    fun clear(context: Context) {
        appContext = context.applicationContext
        token = null
        SharedPreferencesManager.remove(context, SESSION_TOKEN_KEY)
    }

    fun hasSession(): Boolean = !token.isNullOrBlank()

    fun handleUnauthorized() {
        val hadSession = !token.isNullOrBlank()
        if (!hadSession) return

        token = null
        appContext?.let { ctx ->
            SharedPreferencesManager.remove(ctx, SESSION_TOKEN_KEY)
        }

        // Setting the same user again recomputes UserMutables.isLogged. It now reads false because
        // hasSession fails once the token is null.
        UserMutables.setUser(UserMutables.user.value)
    }
}
