/*
 * Adapts a per-item content type function to an index lookup over a fixed item list.
 */
package app.norvinia.ps2.user.views

internal class RankingContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
