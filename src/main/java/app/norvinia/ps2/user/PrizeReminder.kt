package app.norvinia.ps2.user

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.norvinia.ps2.norvinia.SharedPreferencesManager
import app.norvinia.ps2.norvinia.SubscriptionCodeManager

/**
 * Reminds a user of a won but not-yet-redeemed subscription prize.
 *
 * The `winner_season` notifications whose body key ends in a `_sub` suffix carry the activation code
 * in `content` and, when known, its status in `codeStatus`. If a fetched notification still carries an
 * unredeemed sub-prize code, it becomes [pending] so a prompt can be shown, and [activate] redeems it
 * with the server.
 */
object PrizeReminder {

    /** The notification to prompt for; null when there is nothing to prompt. */
    val pending: MutableState<UserNotification?> = mutableStateOf(null)

    /** The subscription plan a "you won a sub" prize unlocks, or null if it isn't one. */
    fun planIdOf(n: UserNotification): String? {
        if (n.type != "winner_season") return null
        val loc = n.bodyLocKey.orEmpty()
        return when {
            loc.endsWith("_premium_sub") -> "sub_premium"
            loc.endsWith("_pro_sub") -> "sub_pro"
            loc.endsWith("_plus_sub") -> "sub_plus"
            else -> null
        }
    }

    /**
     * True when this sub-prize notification isn't known to be redeemed yet. A `codeStatus` of
     * "pending" means unredeemed; any other non-null status means it's resolved. A null status falls
     * back to the locally stored resolved codes and the currently active plan. [planIdOf] ensures only
     * subscription prizes are ever treated as an activatable code.
     */
    fun isUnredeemed(context: Context, n: UserNotification): Boolean {
        val planId = planIdOf(n) ?: return false
        // Trimmed first, so content of only whitespace counts as no code.
        val code = n.content?.trim().orEmpty()
        if (code.isEmpty()) return false
        return when (n.codeStatus) {
            "pending" -> true   // won, prize code not yet redeemed
            null -> code !in resolvedCodes(context) && SubscriptionCodeManager.activePlanId(context) != planId
            else -> false
        }
    }

    /**
     * Called with each fetched notification list. If no reminder is pending, pick the most recent
     * unredeemed sub-prize that wasn't snoozed within [SNOOZE_MS] and make it pending.
     */
    fun onNotifications(context: Context, list: List<UserNotification>) {
        if (pending.value != null) return // a reminder is already on screen; don't stack another
        val now = System.currentTimeMillis()
        pending.value = list
            .filter { isUnredeemed(context, it) }
            .sortedByDescending { it.id }
            .firstOrNull { now - SharedPreferencesManager.getLong(context, snoozeKey(it)) >= SNOOZE_MS }
    }

    /** "Remind me later" — hide now, suppress for [SNOOZE_MS]. */
    fun snooze(context: Context, n: UserNotification) {
        SharedPreferencesManager.setLong(context, snoozeKey(n), System.currentTimeMillis())
        // Only clears the prompt when the snoozed notification is the one currently pending.
        if (pending.value?.id == n.id) pending.value = null
    }

    /**
     * Activate via the server. On a retryable failure the code stays unredeemed so it can be offered
     * again; on success or a terminal code error it stops prompting.
     */
    fun activate(context: Context, n: UserNotification, onResult: (ActivateResult) -> Unit) {
        val code = n.content?.trim().orEmpty()
        if (code.isEmpty()) {
            onResult(ActivateResult.Invalid)
            return
        }
        SubscriptionCodeManager.redeem(context, code) { result ->
            when (result) {
                is SubscriptionCodeManager.RedeemResult.Success -> {
                    markResolved(context, code)
                    // Matched by trimmed code rather than id, so a pending reminder from any
                    // notification with this code is cleared.
                    if (pending.value?.content?.trim() == code) pending.value = null
                    onResult(ActivateResult.Success(result.planId))
                }
                is SubscriptionCodeManager.RedeemResult.Failure -> when (result.error) {
                    "code already used" -> {
                        // Recording the code as resolved stops isUnredeemed from offering it again
                        // while its codeStatus is null.
                        markResolved(context, code)
                        onResult(ActivateResult.AlreadyUsed)
                    }
                    "invalid code" -> {
                        markResolved(context, code)
                        onResult(ActivateResult.Invalid)
                    }
                    else -> onResult(ActivateResult.Failed) // network / anything else → leave it to retry
                }
            }
        }
    }

    /** Drops any pending reminder. */
    fun clear() {
        pending.value = null
    }

    sealed class ActivateResult {
        data class Success(val planId: String) : ActivateResult()
        object AlreadyUsed : ActivateResult()
        object Invalid : ActivateResult()
        object Failed : ActivateResult()
    }

    // ---- shared-preferences helpers ----

    private const val SNOOZE_MS = 24L * 60 * 60 * 1000
    private const val SNOOZE_KEY_PREFIX = "prize_reminder_snooze_"
    private const val RESOLVED_KEY = "prize_reminder_resolved"

    /**
     * The key is per code, not per notification, so notifications carrying the same trimmed code
     * share one snooze time.
     */
    private fun snoozeKey(n: UserNotification) = SNOOZE_KEY_PREFIX + (n.content?.trim().orEmpty())

    /**
     * Resolved codes are kept as one comma-joined string. Blank pieces are dropped, so a missing
     * or empty value yields an empty set.
     */
    private fun resolvedCodes(context: Context): Set<String> =
        SharedPreferencesManager.getString(context, RESOLVED_KEY).orEmpty()
            .split(',').filter { it.isNotBlank() }.toSet()

    private fun markResolved(context: Context, code: String) {
        // Read-modify-write: the stored set is re-read and the new code appended. Adding a code
        // already present leaves the set unchanged.
        SharedPreferencesManager.setString(context, RESOLVED_KEY, (resolvedCodes(context) + code).joinToString(","))
    }
}
