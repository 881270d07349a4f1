package app.norvinia.ps2.settings.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

@Composable
private fun ColumnScope.EmulationSettingsSkipContent(
    skip: MutableIntState,
    skipText: String,
    changeSkip: (Int) -> Unit,
) {
    // Skip stays within 0..5. The lambdas read skip.intValue at click time, so keying remember on
    // changeSkip alone still uses the current value.
    SettingsDialogStepper(
        valueText = skipText,
        enabledDown = skip.intValue > 0,
        enabledUp = skip.intValue < 5,
        onDown = remember(changeSkip) { { changeSkip((skip.intValue - 1).coerceAtLeast(0)) } },
        onUp = remember(changeSkip) { { changeSkip((skip.intValue + 1).coerceAtMost(5)) } }
    )
}
