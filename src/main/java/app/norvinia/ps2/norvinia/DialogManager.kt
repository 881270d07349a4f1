package app.norvinia.ps2.norvinia

import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Visibility of one dialog. [backPress]: a back press (or a tap outside, where the dialog allows
 * it) closes the dialog. The screen hosting the dialog can hand in a remembered state
 * ([setVisibilityRemember]) so the flag survives recomposition.
 */
class DialogManager(val backPress: Boolean, val activity: Activity) {

    var visibility: MutableState<Boolean> = mutableStateOf(false)
        private set

    fun setVisibility(visible: Boolean) {
        visibility.value = visible
    }

    fun setVisibilityRemember(state: MutableState<Boolean>) {
        visibility = state
    }
}
