/*
 * Stores favourite game file names as a string set in private preferences, read fresh on every
 * query.
 */
package app.norvinia.ps2.norvinia

import android.content.Context

/** Favourite games kept on the device, by game file name. */
object GamesApi {
    private const val PREFS = "games_api"
    private const val FAVORITES_KEY = "play_favorites"

    fun isPlayFavorite(context: Context, gameFileName: String): Boolean =
        gameFileName in favorites(context)

    fun setPlayFavorite(context: Context, gameFileName: String, favorite: Boolean) {
        // The set from getStringSet must not be modified in place, so a copy is edited and written
        // back; apply saves asynchronously.
        val set = favorites(context).toMutableSet()
        if (favorite) set += gameFileName else set -= gameFileName
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet(FAVORITES_KEY, set).apply()
    }

    private fun favorites(context: Context): Set<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(FAVORITES_KEY, emptySet()) ?: emptySet()
}
