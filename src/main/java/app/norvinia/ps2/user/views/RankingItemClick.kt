/*
 * Click handler that opens the profile dialog for the ranking item's googleId.
 */
package app.norvinia.ps2.user.views

import app.norvinia.ps2.user.RankingItem
import app.norvinia.ps2.user.dialogs.ViewProfileDialogController

internal class RankingItemClick(
    private val item: RankingItem,
) : () -> Unit {
    override fun invoke() {
        ViewProfileDialogController.show(item.googleId)
    }
}
