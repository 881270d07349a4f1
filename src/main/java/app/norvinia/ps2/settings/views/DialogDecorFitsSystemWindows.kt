package app.norvinia.ps2.settings.views

import android.view.View
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

// Lets the hosting dialog window lay out edge to edge.
suspend fun setDecorFitsSystemWindows(view: View) {
    (view.parent as? DialogWindowProvider)?.window?.let { window ->
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }
}
