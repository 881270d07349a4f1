/*
 * Generic index-to-content-type lookup that reads the item at index, then applies contentType.
 */
package app.norvinia.ps2.user.views

class MyGameCardContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
