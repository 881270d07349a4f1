/*
 * Gives every index a null content type, but reading items[index] first makes an out-of-range
 * index throw.
 */
package app.norvinia.ps2.settings.views

class ChoiceItemType(
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
