/*
 * Holds the redeem subscription dialog's visibility as observable state that show() and hide()
 * toggle.
 */
package app.norvinia.ps2.user.dialogs

import androidx.compose.runtime.mutableStateOf

object RedeemSubscriptionDialogController {

    val visible = mutableStateOf(false)

    fun show() { visible.value = true }
    fun hide() { visible.value = false }
}
