/*
 * Reads and writes typed values in one private preferences file, looked up again from the given
 * context on each call.
 */
package app.norvinia.ps2.norvinia

import android.content.Context
import android.content.SharedPreferences

/**
 * Thin wrapper over the app's one preferences file. Missing keys read as false, 0 or null.
 */
object SharedPreferencesManager {

    private const val PREFS_NAME = "norvinia_prefs"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getBoolean(context: Context, key: String, default: Boolean = false): Boolean =
        prefs(context).getBoolean(key, default)

    fun setBoolean(context: Context, key: String, value: Boolean) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // already sees the value.
        prefs(context).edit().putBoolean(key, value).apply()
    }

    fun getLong(context: Context, key: String, default: Long = 0L): Long =
        prefs(context).getLong(key, default)

    fun setLong(context: Context, key: String, value: Long) {
        prefs(context).edit().putLong(key, value).apply()
    }

    fun getInt(context: Context, key: String, default: Int = 0): Int =
        prefs(context).getInt(key, default)

    fun setInt(context: Context, key: String, value: Int) {
        prefs(context).edit().putInt(key, value).apply()
    }

    /**
     * A missing key reads as null.
     */
    fun getString(context: Context, key: String): String? = prefs(context).getString(key, null)

    /**
     * A null value removes the key, as SharedPreferences.Editor.putString does with null.
     */
    fun setString(context: Context, key: String, value: String?) {
        prefs(context).edit().putString(key, value).apply()
    }

    fun remove(context: Context, key: String) {
        prefs(context).edit().remove(key).apply()
    }

    /**
     * Tells a stored value equal to the default apart from a key that was never set.
     */
    fun contains(context: Context, key: String): Boolean = prefs(context).contains(key)
}
