package app.norvinia.ps2.norvinia.dialogs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The download cool-down dialog: shown with what to run once a download is unlocked. */
class NoTimeToDownloadController {
    var visible by mutableStateOf(false)
        private set
    var onAllowDownload: () -> Unit = {}
        private set

    fun show(onAllow: () -> Unit) {
        onAllowDownload = onAllow
        visible = true
    }

    fun hide() {
        visible = false
    }
}
