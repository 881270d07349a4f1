/*
 * Reports the configuration's orientation to the callback on first composition and again each time
 * that value changes.
 */
package app.norvinia.ps2.norvinia.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalConfiguration

@Composable
fun OrientationDetector(onOrientationChange: (orientation: Int) -> Unit){
    val configuration = LocalConfiguration.current

    // Keyed on orientation alone, so other configuration changes do not re-invoke the callback.
    LaunchedEffect(key1 = configuration.orientation) {
        val orientation = configuration.orientation
        onOrientationChange(orientation)
    }
}
