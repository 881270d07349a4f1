/*
 * Builds the game-controller settings page in Compose, along with helpers that decide whether the
 * on-screen gamepad is hidden and that save dial layouts. GameController reads
 * gamepad_positions.json and copies the current game's stored dial values into DialsConfig. It
 * then lays out three lazy items: the virtual pad, the analog settings and the connected gamepads.
 * The gamepad list lives in two state lists that must stay in step: name/id pairs and their names.
 * Both are refilled together when the all-devices dialog reports a change, or when the pair list
 * is empty and Bluetooth permission is granted. checkGamepadsChange sends one hide/show flag to
 * the listeners in SettingsFragment and CleanPadManager, and saveDialsPositions saves through
 * PadConfigs and can start a Drive upload.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import app.norvinia.cleanpad.CleanPadManager
import app.norvinia.pads.DialsConfig
import app.norvinia.pads.DialsId
import app.norvinia.pads.PadConfigs
import app.norvinia.pads.listAllInputDevices
import app.norvinia.ps2.R
import app.norvinia.ps2.Style
import app.norvinia.ps2.norvinia.SharedPreferencesManager
import app.norvinia.ps2.norvinia.lib.DriveWork
import app.norvinia.ps2.settings.SettingsFragment
import app.norvinia.ps2.settings.SettingsSaves

import com.google.gson.JsonParser

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun GameController(settingsSaves: SettingsSaves, onMapGamepad: () -> Unit) {
    val context = LocalContext.current

    // Holds the first element of each pair in connectedGamepadsListId, in the same order, so index
    // i in both lists refers to the same device.
    val connectedGamepadsList = remember { mutableStateListOf<String>() }
    val connectedGamepadsListId = remember { mutableStateListOf<Pair<String, Int>>() }

    val showAllDevicesDialog = remember { mutableStateOf(false) }

    if (showAllDevicesDialog.value) {
        AllInputDevicesDialog(
            onDismiss = { showAllDevicesDialog.value = false },
            onChanged = {
                connectedGamepadsListId.clear()
                connectedGamepadsListId.addAll(PadConfigs.getGamepadsConnected(context))
                connectedGamepadsList.clear()
                connectedGamepadsList.addAll(connectedGamepadsListId.map {
                    it.first
                })
            }
        )
    }

    // Starts as true, so the first composition queries gamepads before any permission result
    // arrives through the listener below.
    val permissionBluetoothGranted = remember { mutableStateOf(true) }

    // Seeded from the saved settings once and kept across recompositions; the virtual pad item
    // receives this state.
    val hideGamepad = remember { mutableStateOf(settingsSaves.hideGamepad) }

    // Registered once while the page is shown, and removed with it.
    DisposableEffect(Unit) {
        val listener: (Boolean) -> Unit = { isGranted -> permissionBluetoothGranted.value = isGranted }
        SettingsFragment.bluetoothPermissionListener.add(listener)
        onDispose { SettingsFragment.bluetoothPermissionListener.remove(listener) }
    }

    // A missing gamepad_positions.json is first written with the default layout.
    val json = DialsConfig.ensurePositionsFile(context).readText()
    // The file read, this parse and the loop below sit in the composable body, so they run again
    // on every recomposition of the page.
    val gamepad_positions = JsonParser.parseString(json).asJsonObject

    // Top-level keys are game filenames; when the current game has no entry, DialsConfig is left
    // as it is.
    if (gamepad_positions.has(settingsSaves.currentGameFilename)) {
        val thisgame = gamepad_positions.getAsJsonObject(settingsSaves.currentGameFilename)
        for (id in DialsId.values) {
            val dialJson = thisgame.get(id)
            // A dial with no entry, or a JSON null, keeps whatever values DialsConfig currently
            // holds.
            if (dialJson == null || dialJson.isJsonNull) continue
            // Each dial entry is stored as a JSON string that holds an object, so it is parsed a
            // second time here.
            val json = JsonParser.parseString(dialJson.asString).asJsonObject

            val dial = DialsConfig.getDialConfigsById(id)
            // Each missing field falls back to the dial's current value; for example, an entry
            // holding only "size" changes only the size.
            dial.size = json.get("size")?.asFloat ?: dial.size
            dial.isRightSide = json.get("isRightSide")?.asBoolean ?: dial.isRightSide
            dial.leftMargin = json.get("leftMargin")?.asFloat ?: dial.leftMargin
            dial.rightMargin = json.get("rightMargin")?.asFloat ?: dial.rightMargin
            dial.bottomMargin = json.get("bottomMargin")?.asFloat ?: dial.bottomMargin
            dial.visible = json.get("visible")?.asBoolean ?: dial.visible

            DialsConfig.setDialConfigById(id, dial)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp)
    ) {
        item(key = "grp_virtual_pad", ) {
            // The item function returns a function, which is called here with the lazy item scope.
            GameControllerVirtualPadItem(settingsSaves, context, onMapGamepad, hideGamepad)(this)
        }

        item(key = "grp_analog",) { AnalogSettingsItem(settingsSaves, context)(this) }

        // This runs in the LazyColumn builder; filling only when the list is empty avoids adding
        // duplicates on recomposition, but if no gamepad is found the query repeats on each
        // recomposition.
        if (permissionBluetoothGranted.value && connectedGamepadsListId.isEmpty()) {
            connectedGamepadsListId.addAll(PadConfigs.getGamepadsConnected(context))
            connectedGamepadsList.addAll(connectedGamepadsListId.map { it.first })
        }

        item(key = "grp_gamepads", ) {
            GamepadsSettingsItem(
                settingsSaves,
                connectedGamepadsListId,
                context,
                permissionBluetoothGranted,
                connectedGamepadsList,
                showAllDevicesDialog,
            )(this)
        }
    }
}

fun checkGamepadsChange(context: Context, currentGameFileName: String?) {
    val gameFileName =
        if (currentGameFileName == null) "default" else currentGameFileName

    val saves = SettingsSaves()
    saves.setGameFilename(context, gameFileName)
    // This is true when no gamepad is connected, so !hasPad below means at least one controller is
    // connected.
    val hasPad = PadConfigs.listGamepadsConnected(context).isEmpty()
    // Because of the short-circuit, virtualPadIsPlayer and its preference load run only when
    // two-gamepad mode is enabled.
    val virtualIsPlayer = saves.enable2Gamepads && virtualPadIsPlayer(context)

    // Hide VirtualPad if allow hiding touchscreen gamepad && has connected game controls (bluetooth/cable) &&
    // dont using virtual pad like a player controls
    if (!hasPad && saves.hideGamepad && !virtualIsPlayer) {
        // map is used only to call each listener; in this branch every listener gets
        // saves.hideGamepad, which the condition has already made true.
        SettingsFragment.hideGamepadListener.map { it(saves.hideGamepad) }
        CleanPadManager.hideGamepadListener.map { it(saves.hideGamepad) }
    } else {
        // In all other cases, such as no controller, hiding disabled, or the virtual pad acting as
        // a player, every listener is told to show the pad.
        SettingsFragment.hideGamepadListener.map { it(false) }
        CleanPadManager.hideGamepadListener.map { it(false) }
    }
}

/**
 * Check if using VirtualPad like P1 or P2
 * @param context Activity context
 * @return If one of the virtual player is VirtualPad
 */
fun virtualPadIsPlayer(context: Context): Boolean {
    // Preferences are reloaded first so that the player slot ids read below reflect what is
    // stored.
    CleanPadManager.loadDevicePreferences(context)
    // A player slot holding VIRTUAL_PAD_ID counts as the virtual pad.
    return CleanPadManager.getPlayer1GamepadId() == CleanPadManager.VIRTUAL_PAD_ID || CleanPadManager.getPlayer2GamepadId() == CleanPadManager.VIRTUAL_PAD_ID
}

fun saveDialsPositions(context: Context, currentFilename: String? = null) {
    // The File only names the path that the upload below reads.
    val file = File(context.filesDir.absolutePath + "/gamepad_positions.json")

    PadConfigs.saveDialsPositions(context, currentFilename)

    // The upload runs on the IO dispatcher and is not awaited, so this function returns before it
    // finishes. Nothing is uploaded while Drive sync is off.
    if (SharedPreferencesManager.getBoolean(context, DriveWork.PREF_ENABLED)) CoroutineScope(Dispatchers.IO).launch {
        DriveWork().uploadFile(file, "gamepad_positions.json")
    }
}

@Composable
fun AllInputDevicesDialog(onDismiss: () -> Unit, onChanged: () -> Unit) {
    val context = LocalContext.current
    // The device list is read once when the dialog is first composed; rows get this state so they
    // can replace it.
    val devices = remember { mutableStateOf(listAllInputDevices(context)) }

    Dialog(onDismissRequest = onDismiss) {
        androidx.compose.foundation.layout.Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 24.dp)
                .background(Style.Color.background, RoundedCornerShape(10.dp)),
            Alignment.TopStart
        ) {
            androidx.compose.foundation.layout.Column(
                Modifier.fillMaxWidth().padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                androidx.compose.material3.Text(
                    stringResource(R.string.settings_all_devices_title),
                    color = Style.Color.textColor3,
                    fontSize = 16.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )
                Spacer(Modifier.size(4.dp))
                androidx.compose.material3.Text(
                    stringResource(R.string.settings_all_devices_hint),
                    color = Style.Color.textColor4,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.size(10.dp))
                // When no input device is found, a message is shown in place of the list.
                if (devices.value.isEmpty()) {
                    androidx.compose.material3.Text(
                        stringResource(R.string.settings_no_input_device),
                        color = Style.Color.red2,
                        fontSize = 13.sp,
                    )
                } else {
                    // The height is capped at 380dp, so a long device list scrolls inside the
                    // dialog.
                    LazyColumn(Modifier.heightIn(max = 380.dp)) {
                        // Each row receives the shared device state and the onChanged callback,
                        // through which GameController refreshes its gamepad lists.
                        items(devices.value.size) { index ->
                            AllInputDeviceItem(devices, context, onChanged, index)
                        }
                    }
                }
            }
        }
    }
}
