/*
 * Binds one save to a callback so it can run without arguments.
 */
package app.norvinia.ps2.user.views

import app.norvinia.ps2.user.mygames.MyGameSave

class SaveCallback(
    private val onSave: (MyGameSave) -> Unit,
    private val save: MyGameSave,
) : () -> Unit {
    override fun invoke() {
        onSave(save)
    }
}
