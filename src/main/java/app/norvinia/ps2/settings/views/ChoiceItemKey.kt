/*
 * Turns a key function of index and label into a key lookup that needs only the index.
 */
package app.norvinia.ps2.settings.views

class ChoiceItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
