/*
 * Generic index-to-key lookup that applies key to the item at index.
 */
package app.norvinia.ps2.user.views

class MyGameCardKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
