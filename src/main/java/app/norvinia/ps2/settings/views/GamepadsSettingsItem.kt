/*
 * Renders the gamepads group of a settings list as a composable lambda that a lazy list invokes as
 * an item. When Bluetooth is not ready, it shows a warning row and the multiplayer switch.
 * Otherwise it also lists the connected pads, each opening a mapping dialog, plus a refresh action
 * that refills the shared gamepad and device lists and an action that raises the shared
 * show-all-devices flag. The multiplayer switch persists its value through SettingsSaves and calls
 * checkGamepadsChange; while the switch is on, two choice rows route picks through choose, which
 * writes ids through setPlayer to both PadConfigs and CleanPadManager.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.FragmentActivity
import app.norvinia.cleanpad.CleanPadManager
import app.norvinia.cleanpad.mapping.GamepadMappingFragment
import app.norvinia.pads.PadConfigs
import app.norvinia.pads.logInputDevices
import app.norvinia.ps2.R
import app.norvinia.ps2.settings.SettingsSaves

/**
 * The lists and flags are owned by the caller and shared with it; this item mutates
 * gamepadsWithIds, devicesConnected and showAllDevicesState in place, so the caller sees each
 * change.
 */
internal class GamepadsSettingsItem(
    private val saves: SettingsSaves,
    private val gamepadsWithIds: SnapshotStateList<Pair<String, Int>>,
    private val context: Context,
    private val bluetoothReadyState: MutableState<Boolean>,
    private val devicesConnected: SnapshotStateList<String>,
    private val showAllDevicesState: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        val colors = SettingsPalette.controls
        // Remembered without keys, so saves.enable2Gamepads is read only when this item first
        // enters composition; after that the switch callback keeps the state and the save in step.
        val enable2GamepadsState = remember { mutableStateOf(saves.enable2Gamepads) }
        SettingsGroup(
            title = stringResource(R.string.settings_grp_gamepads),
            iconRes = R.drawable.game_controller_ic,
            iconColor = colors,
            subtitle = stringResource(R.string.settings_grp_gamepads_sub),
        ) {
            val bluetoothReady by bluetoothReadyState
            if (!bluetoothReady) {
                val text = stringResource(R.string.settings_bluetooth_permission)

                // The warning row gets a no-op click handler, so tapping it does nothing.
                GroupedActionRow(
                    title = text.replaceFirstChar { it.titlecase() },
                    onClick = remember {{}},
                    icon = R.drawable.warning_icon,
                    iconColor = colors,
                )
            } else {
                if (gamepadsWithIds.isEmpty()) {
                    // Shown while no gamepad is connected
                    GroupedBlock(content = GameControllerContent.noGamepadsNotice)
                } else {
                    // Reading the snapshot list here makes this block recompose when refresh
                    // refills it; the remember keys give each row a handler bound to its own id
                    // and name even if rows change position.
                    gamepadsWithIds.forEach { (name, id) ->
                        val onMapClick: () -> Unit = remember(context, id, name, saves) {
                            {
                                (context as? FragmentActivity)?.let { activity ->
                                    GamepadMappingFragment.newInstance(id, name, saves.reverseOrientation)
                                        .show(activity.supportFragmentManager, "GamepadMappingFragment")
                                }
                            }
                        }

                        // If the context is not a FragmentActivity, tapping a row does nothing
                        // because the safe cast yields null.
                        GroupedActionRow(
                            title = name,
                            onClick = onMapClick,
                            iconColor = colors,
                            icon = R.drawable.game_controller_ic,
                            label = stringResource(R.string.map_gamepad),
                        )
                    }
                }

                val refreshLabel = stringResource(R.string.settings_grp_gamepads_refresh)
                val onRefreshClick: () -> Unit = remember(context) {
                    {
                        logInputDevices(context)
                        // The list is cleared and refilled, and only then is devicesConnected
                        // rebuilt from its names, so both lists end with the same pads in the same
                        // order.
                        gamepadsWithIds.clear()
                        gamepadsWithIds.addAll(PadConfigs.getGamepadsConnected(context))
                        devicesConnected.clear()
                        devicesConnected.addAll(gamepadsWithIds.map { it.first })
                    }
                }

                GroupedActionRow(
                    title = refreshLabel,
                    onClick = onRefreshClick,
                    icon = R.drawable.refresh,
                    iconColor = colors,
                )

                val listAllDevicesLabel = stringResource(R.string.settings_list_all_devices)
                // This only ever sets the flag to true; nothing in this class sets it back to
                // false.
                val onListAllDevicesClick = remember { { showAllDevicesState.value = true } }

                GroupedActionRow(
                    title = listAllDevicesLabel,
                    onClick = onListAllDevicesClick,
                    icon = R.drawable.search_icon,
                    iconColor = colors,
                )
            }

            val enable2GamepadsLabel = stringResource(R.string.enable_2_gamepads_for_multiplayer)

            val enable2Gamepads = enable2GamepadsState.value
            // Order of steps: local state first so the switch flips at once, then the saves field,
            // the all-games value, the settings file, change listeners, and finally the gamepad
            // check for the current game.
            val onEnable2GamepadsChanged = remember(saves, context) {
                { enabled: Boolean ->
                    enable2GamepadsState.value = enabled
                    saves.enable2Gamepads = enabled
                    saves.saveForAllGames(context, "enable2Gamepads", enabled)
                    saves.saveSettings(context)
                    SettingsSaves.notifySettingsChanged(saves)
                    checkGamepadsChange(context, saves.currentGameFilename)
                }
            }

            GroupedSwitchRow(
                title = enable2GamepadsLabel,
                checked = enable2Gamepads,
                onCheckedChange = onEnable2GamepadsChanged,
                iconColor = colors,
                icon = R.drawable.users,
            )

            if (enable2GamepadsState.value) {
                // The on-screen pad is always offered first, under id 99
                val pads = PadConfigs.getGamepadsConnected(context)
                    .toMutableList()
                    .apply { add(0, PadConfigs.VIRTUAL_PAD_NAME to PadConfigs.VIRTUAL_PAD_ID) }
                val names = pads.map { it.first }

                // Keyed on pads, so the saved id is read again whenever the device set changes. An
                // id not in pads starts at -1.
                val player1Index = remember(pads) {
                    // For pads [(virtual, 99), (padA, 5)] and a saved player 1 id of 5, the index
                    // is 1; a saved id of 7 gives -1.
                    mutableIntStateOf(pads.indexOfFirst { it.second == PadConfigs.player1GamepadId })
                }

                val player2Index = remember(pads) {
                    mutableIntStateOf(pads.indexOfFirst { it.second == PadConfigs.player2GamepadId })
                }

                // The selected index points into both pads and names, because names is mapped from
                // pads in the same order.
                val onPlayer1Click = remember(pads, context, saves) {
                    { choosePlayer: Int -> choose(pads, context, saves, player1Index, player2Index, true, choosePlayer) }
                }

                GroupedChoiceRow(
                    title = "Player 1",
                    options = names,
                    selectedIndex = player1Index.intValue,
                    onSelect = onPlayer1Click,
                    iconColor = colors,
                    icon = R.drawable.ic_user_2,
                )

                val onPlayer2Click = remember(pads, context, saves) {
                    { choosePlayer: Int -> choose(pads, context, saves, player1Index, player2Index, false, choosePlayer) }
                }

                GroupedChoiceRow(
                    title = "Player 2",
                    options = names,
                    selectedIndex = player2Index.intValue,
                    onSelect = onPlayer2Click,
                    iconColor = colors,
                    icon = R.drawable.ic_user_2,
                )
            }
        }
    }

    /**
     * Writes the id to both PadConfigs and CleanPadManager, then moves the matching index state;
     * an id absent from pads leaves the index at -1.
     */
    private fun setPlayer(
        context: Context,
        pads: List<Pair<String, Int>>,
        player1Index: MutableIntState,
        player2Index: MutableIntState,
        isPlayer1: Boolean,
        id: Int,
    ) {
        if (isPlayer1) {
            PadConfigs.setPlayer1GamepadId(context, id)
            CleanPadManager.setPlayer1GamepadId(context, id)
            player1Index.intValue = pads.indexOfFirst { it.second == id }
            return
        }
        PadConfigs.setPlayer2GamepadId(context, id)
        CleanPadManager.setPlayer2GamepadId(context, id)
        player2Index.intValue = pads.indexOfFirst { it.second == id }
    }

    private fun choose(
        pads: List<Pair<String, Int>>,
        context: Context,
        saves: SettingsSaves,
        player1Index: MutableIntState,
        player2Index: MutableIntState,
        isPlayer1: Boolean,
        index: Int,
    ) {
        // index must be a valid position in pads; no bounds check is made here.
        val id = pads[index].second
        // Both saved ids are read before any write, so previousId still holds this player's old
        // pad when the swap uses it.
        val previousId = if (isPlayer1) PadConfigs.player1GamepadId else PadConfigs.player2GamepadId
        // Example: player 1 holds 5 and player 2 holds 99. Player 1 picks 99, so takenByOther is
        // true. If 5 is still in pads, player 1 gets 99 and player 2 gets 5. If 5 is gone, a
        // refusal toast is shown and nothing is written.
        val takenByOther = id == (if (isPlayer1) PadConfigs.player2GamepadId else PadConfigs.player1GamepadId)
        // Picking the other player's pad swaps both, unless this player's current pad is gone
        if (takenByOther && pads.none { it.second == previousId }) {
            Toast.makeText(
                context,
                context.getString(
                    if (isPlayer1) R.string.player_1_cannot_be_the_same_as_player_2
                    else R.string.player_2_cannot_be_the_same_as_player_1
                ),
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        // Picking the pad this player already holds just writes the same id again.
        setPlayer(context, pads, player1Index, player2Index, isPlayer1, id)
        if (takenByOther) {
            // This second write must follow the first; it hands the displaced player this player's
            // old pad and updates that player's index.
            setPlayer(context, pads, player1Index, player2Index, !isPlayer1, previousId)
            Toast.makeText(context, context.getString(R.string.players_swapped), Toast.LENGTH_SHORT).show()
        }
        // Reached after every accepted choice, with or without a swap, but not after a refusal.
        checkGamepadsChange(context, saves.currentGameFilename)
    }
}
