package app.norvinia.ps2.user

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import app.norvinia.ps2.R

/** Puts [text] on the clipboard and tells the user the prize code was copied. */
fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.copied), text))
    Toast.makeText(context, context.getString(R.string.prize_code_copied), Toast.LENGTH_SHORT).show()
}

/**
 * The string resource named [key] (a notification's loc key, e.g. "notify_winner_season_title"),
 * formatted with [args]; null when the key is blank or no such string exists.
 */
fun resolveLoc(context: Context, key: String?, args: List<String>?): String? {
    if (key.isNullOrBlank()) return null
    val id = context.resources.getIdentifier(key, "string", context.packageName)
    if (id == 0) return null
    return if (args.isNullOrEmpty()) context.getString(id)
    else runCatching { context.getString(id, *args.toTypedArray()) }.getOrElse { context.getString(id) }
}
