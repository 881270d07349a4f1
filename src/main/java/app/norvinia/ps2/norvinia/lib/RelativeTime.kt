package app.norvinia.ps2.norvinia.lib

import android.content.Context
import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** "5 minutes ago"-style texts for the server's dates ("yyyy-MM-dd HH:mm:ss", UTC). */
object RelativeTime {

    /** The relative time of [date]; the date itself when it cannot be read. */
    fun getRelativeLayout(date: String, context: Context): String {
        val time = try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(date)?.time
        } catch (e: Exception) {
            null
        } ?: return date
        return DateUtils.getRelativeTimeSpanString(
            time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS
        ).toString()
    }
}
