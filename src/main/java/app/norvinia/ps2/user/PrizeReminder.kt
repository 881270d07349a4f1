package app.norvinia.ps2.user

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.norvinia.ps2.R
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

    /**
     * Called from the background unread-count refresh. True when [unread] grew since the last
     * call, so the new notifications may hold a prize; the count is remembered either way.
     */
    fun onPossiblyNewPending(context: Context, unread: Int): Boolean {
        val last = SharedPreferencesManager.getInt(context, LAST_UNREAD_KEY)
        SharedPreferencesManager.setInt(context, LAST_UNREAD_KEY, unread)
        return unread > last
    }

    /**
     * With [newEarnings], fetches the notifications, lets [onNotifications] pick a pending prize and
     * posts one system notification for it, once per code and only when the user allows
     * notifications.
     */
    fun notifyNewEarningsIfNotified(context: Context, newEarnings: Boolean) {
        if (!newEarnings) return
        UserService.getNotifications { list ->
            onNotifications(context, list)
            val n = pending.value ?: return@getNotifications
            val code = n.content?.trim().orEmpty()
            val notified = SharedPreferencesManager.getString(context, NOTIFIED_KEY).orEmpty().split(',')
            if (code in notified || !NotificationManagerCompat.from(context).areNotificationsEnabled()) return@getNotifications
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notifications), NotificationManager.IMPORTANCE_DEFAULT))
            }
            val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(context, NotificationsActivity::class.java)
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_crown)
                .setContentTitle(resolveLoc(context, n.titleLocKey, n.titleLocArgs)
                    ?: context.getString(R.string.notify_winner_season_title))
                .setContentText(resolveLoc(context, n.bodyLocKey, n.bodyLocArgs))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .build()
            try {
                manager.notify(n.id.toInt(), notification)
                SharedPreferencesManager.setString(context, NOTIFIED_KEY, (notified + code).filter { it.isNotBlank() }.joinToString(","))
            } catch (e: SecurityException) {
                // POST_NOTIFICATIONS not granted: nothing is posted and the code stays un-notified.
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
    private const val LAST_UNREAD_KEY = "prize_reminder_last_unread"
    private const val NOTIFIED_KEY = "prize_reminder_notified"
    private const val CHANNEL_ID = "prize_reminder"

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
