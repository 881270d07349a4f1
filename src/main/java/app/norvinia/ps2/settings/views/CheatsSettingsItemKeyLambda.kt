/*
 * Adapts an index-only key lookup by passing both the index and its group to key.
 */
package app.norvinia.ps2.settings.views

import app.norvinia.ps2.settings.cheats.PnachGroup

class CheatsSettingsItemKeyLambda(
    private val key: (Int, PnachGroup) -> Any?,
    private val items: List<PnachGroup>
) {
    operator fun invoke(index: Int): Any? {
        return (key)(index, items[index])
    }
}
