/*
 * Draws one entry of a device list held in shared MutableState and lets the user flip that
 * device's forced-gamepad flag. The entry finds its device by index in the list, so that list
 * state is both what the row shows and what gets replaced after a toggle. Writing a fresh list
 * into devices.value recomposes every entry that reads it, and onChanged then lets the caller
 * react.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.background
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.pads.InputDeviceInfo
import app.norvinia.pads.listAllInputDevices
import app.norvinia.pads.setForcedGamepad
import app.norvinia.ps2.R
import app.norvinia.ps2.Style

/**
 * One row of the all-input-devices dialog: the device name, whether it counts as a gamepad, and an
 * add/remove action for the gamepad allow-list. A change re-reads the device list and then calls
 * [onChanged] so the gamepad list of the page refreshes.
 */
@Composable
internal fun AllInputDeviceItem(
    devices: MutableState<List<InputDeviceInfo>>,
    context: Context,
    onChanged: () -> Unit,
    index: Int,
) {
    // getOrNull yields null for an index past the end, for example after devices.value is replaced
    // by a shorter list, and the entry then draws nothing.
    val device = devices.value.getOrNull(index) ?: return
    // isForced is checked first, so a device that is both forced and detected gets the forced
    // label; with neither flag status stays null and no second line is drawn.
    val status = when {
        device.isForced -> stringResource(R.string.settings_device_is_gamepad)
        device.isGamepad -> stringResource(R.string.settings_device_detected)
        else -> null
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the name column all width left over by the spacer and button, so a long
        // name is ellipsized instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                device.name,
                color = Style.Color.textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (status != null) {
                Text(status, color = Style.Color.textColor3, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.width(8.dp))
        // Devices the heuristic already takes need no allow-list entry.
        if (device.isForced || !device.isGamepad) {
            // Label and colour both follow isForced: a forced device offers removal in red2, any
            // other offers adding in primary.
            Text(
                stringResource(if (device.isForced) R.string.settings_device_remove else R.string.settings_device_add),
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Style.Color.background3)
                    .clickable {
                        // Passing the inverse of the current flag makes each tap a toggle.
                        setForcedGamepad(context, device.descriptor, !device.isForced)
                        // The list is read again only after setForcedGamepad has run, and
                        // assigning it recomposes every entry reading devices.
                        devices.value = listAllInputDevices(context)
                        // Called last, after both the write and the refresh, so the caller reacts
                        // to the updated list.
                        onChanged()
                    }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = if (device.isForced) Style.Color.red2 else Style.Color.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
