package app.norvinia.ps2.user.views

import android.view.View

import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

/** Lets the dialog window draw edge to edge and sets its dim amount. */
@Suppress("DEPRECATION")
internal fun SavePreviewDialogWindow(view: View, dim: Float) {
    (view.parent as? DialogWindowProvider)?.window?.let {
        // With false the window stops insetting its content for system bars, so the dialog draws
        // behind them.
        WindowCompat.setDecorFitsSystemWindows(it, false)
        it.setDimAmount(dim)
    }
}
