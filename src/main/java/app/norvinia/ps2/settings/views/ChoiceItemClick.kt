/*
 * Binds a fixed index to a selection callback, giving a no-argument click handler.
 */
package app.norvinia.ps2.settings.views

class ChoiceItemClick(
    private val onSelect: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onSelect(index)
    }
}
