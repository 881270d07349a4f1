package app.norvinia.ps2.user

import android.util.Log

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Attaches Authorization: Bearer <token> on every request when a token is cached.
 *
 * When a request sent with a token gets a 401 response, the cached session is cleared.
 */
internal object AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val jwt  = SessionManager.token
        val path = chain.request().url.encodedPath
        // A null or blank token sends the request unchanged, with no Authorization header.
        val req  = if (!jwt.isNullOrBlank())
            chain.request().newBuilder().header("Authorization", "Bearer $jwt").build()
        else chain.request()
        val response = chain.proceed(req)
        // Only requests that carried a token clear the session; a 401 without one leaves it alone.
        if (response.code == 401 && !jwt.isNullOrBlank()) {
            Log.w("USER_AUTH", "← $path 401 — session rejected, clearing local session")
            SessionManager.handleUnauthorized()
        }
        return response
    }
}
