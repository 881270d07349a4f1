/*
 * Function object that, when called, stores its group's name in the shared toDelete state. It
 * deletes nothing itself.
 */
package app.norvinia.ps2.settings.views

import androidx.compose.runtime.MutableState

import app.norvinia.ps2.settings.cheats.PnachGroup

internal class CheatDeleteAction(
    private val group: PnachGroup,
    private val toDelete: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        this.toDelete.value = this.group.name
    }
}
