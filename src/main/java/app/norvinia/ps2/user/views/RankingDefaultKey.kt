/*
 * Key function that returns null for every item.
 */
package app.norvinia.ps2.user.views

internal object RankingDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
