/*
 * Lists save-state rows for quicksave slots from a shared mutable list of entries and passes the
 * save and load callbacks through to each row. After a save, a row's finish callback replaces that
 * shared list with a fresh native query, and the group recomposes from the new list.
 */
package app.norvinia.ps2.settings.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import app.norvinia.ps2.emulation.NativeAppBridge

/**
 * Renders the saves group covering quicksave slots 1 to 5. Each slot shows every matching
 * entry, or a single empty row when it has none.
 */
class SaveSlotsGroup(
    private val gameName: String,
    private val entries: MutableState<List<NativeAppBridge.SaveEntry>>,
    private val onSave: (Int, (Boolean) -> Unit) -> Unit,
    private val onLoad: (NativeAppBridge.SaveEntry, (Boolean) -> Unit) -> Unit,
) {

    /**
     * An extension operator on LazyItemScope, so a caller inside a lazy item can invoke the group
     * like a function.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // A blank game name becomes a null subtitle rather than an empty one.
        SettingsGroup(
            title = stringResource(R.string.settings_menu_saves),
            iconRes = R.drawable.save_ic,
            iconColor = SettingsPalette.graphics,
            subtitle = gameName.ifBlank { null }
        ) {
            // Slots are fixed at 1 to 5, so entries with any other slot number are never shown.
            for (slot in 1..5) {
                // Reading entries.value here ties this composition to later replacements of the
                // list.
                val slotEntries = entries.value.filter { it.slot == slot }

                if (slotEntries.isEmpty()) {
                    key("slot$slot") {
                        // A slot with no save gets a single empty row.
                        SaveSlotRow(
                            index = slot,
                            entry = null,
                            canSave = true,
                            onSave = onSave,
                            onLoad = onLoad,
                            onSaveFinished = remember { { this@SaveSlotsGroup.entries.value = NativeAppBridge.saveStateEntries() } }
                        )
                    }
                } else {
                    // Only the first entry in a slot can save; with three entries in slot 2, rows
                    // 2 and 3 are load-only.
                    slotEntries.forEachIndexed { index, entry ->
                        key("slot$slot-${entry.origin}") {
                            // The remembered callback keeps one lambda per keyed row across
                            // recompositions.
                            SaveSlotRow(
                                index = slot,
                                entry = entry,
                                canSave = index == 0,
                                onSave = onSave,
                                onLoad = onLoad,
                                onSaveFinished = remember { { this@SaveSlotsGroup.entries.value = NativeAppBridge.saveStateEntries() } }
                            )
                        }
                    }
                }
            }
        }
    }
}
