/*
 * Supplies a content type for a list index; it is always null, and indexing items first makes an
 * out-of-range index throw.
 */
package app.norvinia.ps2.settings.views

import app.norvinia.ps2.settings.cheats.PnachGroup

class CheatsSettingsItemTypeLambda(private val items: List<PnachGroup>) {
    operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
