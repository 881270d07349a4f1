package com.pelreno.lemuroid.app.norvinia.lib

import android.content.Context
import app.norvinia.ps2.norvinia.SharedPreferencesManager
import java.util.concurrent.TimeUnit

/**
 * When the Home tab's "allow notifications" banner was last dismissed: after a dismiss it stays
 * hidden for [HIDE_DAYS] days.
 */
object NotificationMessageRegister {
    private const val CLOSE_TIME_KEY = "notification_message_close_time"
    private const val HIDE_DAYS = 3L

    fun shouldShowMessage(context: Context): Boolean {
        val closedAt = SharedPreferencesManager.getLong(context, CLOSE_TIME_KEY)
        return closedAt == 0L || System.currentTimeMillis() - closedAt >= TimeUnit.DAYS.toMillis(HIDE_DAYS)
    }

    fun saveCloseTime(context: Context) {
        SharedPreferencesManager.setLong(context, CLOSE_TIME_KEY, System.currentTimeMillis())
    }
}
