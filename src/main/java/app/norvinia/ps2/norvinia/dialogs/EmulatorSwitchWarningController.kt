/*
 * Holds a warning dialog's visibility as observable Compose state, plus an optional confirm
 * callback, inside a ViewModel.
 */
package app.norvinia.ps2.norvinia.dialogs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class EmulatorSwitchWarningController: ViewModel() {
    var showDialog by mutableStateOf(false)
    var onConfirm: (() -> Unit)? = null
}
