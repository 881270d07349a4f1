/*
 * Shows a stepper for a skip count between 0 and 5 and passes each new value to changeSkip instead
 * of writing skip itself.
 */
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
    // The handlers read skip at click time, so keying remember only on changeSkip still steps from
    // the current count.
    SettingsDialogStepper(
        value = skipText,
        canDecrease = skip.intValue > 0,
        canIncrease = skip.intValue < 5,
        onDecrease = remember(changeSkip) { { changeSkip((skip.intValue - 1).coerceAtLeast(0)) } },
        onIncrease = remember(changeSkip) { { changeSkip((skip.intValue + 1).coerceAtMost(5)) } }
    )
}
