/*
 * Maps a list index to the key function's result for that item.
 */
package app.norvinia.ps2.user.views

internal class RankingKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
