/*
 * Wraps the caller's content in a Material Surface with the style's background color, padded by
 * the given insets. On SDK level VANILLA_ICE_CREAM and above, two full-width half-height boxes are
 * stacked behind that surface. The top half is primary-colored and the bottom half is
 * background-colored, so the strips left uncovered by the padding show those colors. That branch
 * also switches the status bar to dark icons.
 */
package app.norvinia.ps2.norvinia.views

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.view.WindowInsetsControllerCompat
import app.norvinia.ps2.norvinia.Style

@Composable
fun NorviniaSurface(activity: Activity, paddings: PaddingValues, content: @Composable () -> Unit) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        Box(modifier = Modifier.fillMaxSize()) {
            // 状态栏
            val windowInsetsController = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
            // Runs on every recomposition of this branch; true asks for dark status bar icons over
            // the primary-colored top strip.
            windowInsetsController.isAppearanceLightStatusBars = true

            // Box draws children in declaration order, so these halves sit beneath the Surface and
            // show only through its padding.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(fraction = 0.5f)
                    .background(Style.Color.primary)
                    .align(Alignment.TopCenter)
            )
            // 导航栏
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(fraction = 0.5f)
                    .background(Style.Color.background)
                    .align(Alignment.BottomCenter)
            )

            // Declared last so it draws above both halves.
            Surface(
                modifier = Modifier.padding(paddings),
                color = Style.Color.background,
                content = content
            )
        }
    } else {
        Surface(
            modifier = Modifier.padding(paddings),
            color = Style.Color.background,
            content = content
        )
    }
}
