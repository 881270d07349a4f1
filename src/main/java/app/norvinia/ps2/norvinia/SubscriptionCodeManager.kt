package app.norvinia.ps2.norvinia

import android.content.Context
import app.norvinia.ps2.user.ApiError
import app.norvinia.ps2.user.RedeemSubscriptionResponse
import app.norvinia.ps2.user.SessionManager
import app.norvinia.ps2.user.SubscriptionStatusResponse
import app.norvinia.ps2.user.UserApi
import app.norvinia.ps2.user.UserService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Subscriptions activated by a redeem code (a won prize or a gift): redeems codes with the user
 * server and keeps the account's code plan ("sub_plus", "sub_pro", "sub_premium") and its end.
 */
object SubscriptionCodeManager {

    private const val PLAN_KEY = "sub_code_plan"
    private const val EXPIRES_KEY = "sub_code_expires_at"

    sealed class RedeemResult {
        data class Success(val planId: String) : RedeemResult()
        /** [error] is the server's text ("invalid code", "code already used") or null. */
        data class Failure(val error: String?) : RedeemResult()
    }

    /** The plan of an active code subscription, or null (none, or past its end). */
    fun activePlanId(context: Context): String? {
        val plan = SharedPreferencesManager.getString(context, PLAN_KEY) ?: return null
        val end = UserService.parseServerDate(SharedPreferencesManager.getString(context, EXPIRES_KEY))
        return plan.takeIf { end == null || end > System.currentTimeMillis() }
    }

    /** Asks the server for the account's code subscription; needs a session. */
    fun refreshStatus(context: Context) {
        if (!SessionManager.hasSession()) return
        val ctx = context.applicationContext
        UserApi.create().getSubscriptionStatus().enqueue(object : Callback<SubscriptionStatusResponse> {
            override fun onResponse(call: Call<SubscriptionStatusResponse>, response: Response<SubscriptionStatusResponse>) {
                val body = response.body() ?: return
                if (body.active && !body.subType.isNullOrBlank()) store(ctx, body.subType, body.expiresAt)
                else { clear(ctx); PremiumManager.refresh(ctx) }
            }

            override fun onFailure(call: Call<SubscriptionStatusResponse>, t: Throwable) {}
        })
    }

    fun redeem(context: Context, code: String, onResult: (RedeemResult) -> Unit) {
        val ctx = context.applicationContext
        UserApi.create().redeemSubscriptionCode(code.trim())
            .enqueue(object : Callback<RedeemSubscriptionResponse> {
                override fun onResponse(call: Call<RedeemSubscriptionResponse>, response: Response<RedeemSubscriptionResponse>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null && body.success && !body.subType.isNullOrBlank()) {
                        store(ctx, body.subType, body.expiresAt)
                        onResult(RedeemResult.Success(body.subType))
                        return
                    }
                    val raw = try { response.errorBody()?.string().orEmpty() } catch (_: Throwable) { "" }
                    val error = try { UserApi.gson.fromJson(raw, ApiError::class.java)?.error } catch (_: Throwable) { null }
                    onResult(RedeemResult.Failure(error))
                }

                override fun onFailure(call: Call<RedeemSubscriptionResponse>, t: Throwable) {
                    onResult(RedeemResult.Failure(null))
                }
            })
    }

    fun clear(context: Context) {
        SharedPreferencesManager.remove(context, PLAN_KEY)
        SharedPreferencesManager.remove(context, EXPIRES_KEY)
    }

    private fun store(context: Context, plan: String, expiresAt: String?) {
        SharedPreferencesManager.setString(context, PLAN_KEY, plan)
        SharedPreferencesManager.setString(context, EXPIRES_KEY, expiresAt)
        // Premium follows the code plan as well as the Play subscription.
        PremiumManager.refresh(context)
    }
}
