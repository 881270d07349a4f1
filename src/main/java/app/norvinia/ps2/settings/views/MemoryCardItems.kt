/*
 * Builds the two memory card groups of a settings list from one shared SnapshotStateList of card
 * files. MemoryCardSlotsItem maps that list to names and keeps each slot's chosen filename in
 * remembered state first read from NativeAppBridge. MemoryCardFilesItem lists the same cards and,
 * through two MutableState values owned by the caller, requests the create dialog. Because both
 * read memCards, a card added to that list appears in the file rows and in the slot choices on the
 * next recomposition.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import app.norvinia.ps2.emulation.NativeAppBridge

/**
 * The two memory card slots: each picks one of the listed cards, written to the engine's ini (and
 * to the running core on ArmSX2). One card cannot sit in both slots.
 */
@Composable
internal fun LazyItemScope.MemoryCardSlotsItem(memCards: SnapshotStateList<MemCardFile>, context: Context) {
    val color = SettingsPalette.system
    // remember keeps these across recompositions, so the bridge is read once; afterwards the
    // values change only through onSelect below.
    val slotNames = remember {
        listOf(
            mutableStateOf(NativeAppBridge.getMemoryCardSlotFilename(context, 1)),
            mutableStateOf(NativeAppBridge.getMemoryCardSlotFilename(context, 2)),
        )
    }
    SettingsGroup(
        title = stringResource(R.string.settings_grp_memcard_slots),
        iconRes = R.drawable.memory_card_ic,
        iconColor = color,
        subtitle = stringResource(R.string.settings_grp_memcard_slots_sub),
    ) {
        // Recomputed on every recomposition so the options track memCards.
        val names = memCards.map { it.name }
        for (slot in 1..2) {
            // Slot numbers are 1-based and the list 0-based: slot 1 uses index 0, slot 2 index 1.
            val current = slotNames[slot - 1]
            // selectedIndex is -1 when the slot's stored filename is not among the listed cards.
            GroupedChoiceRow(
                title = "Slot $slot",
                options = names,
                selectedIndex = names.indexOf(current.value),
                onSelect = { index ->
                    val name = names[index]
                    if (slotNames[2 - slot].value == name) {
                        // 2 - slot is the other slot's index (slot 1 checks index 1, slot 2 checks
                        // index 0); picking the card that slot already holds only shows this toast
                        // and changes nothing.
                        Toast.makeText(context, R.string.settings_memcard_slot_conflict, Toast.LENGTH_SHORT).show()
                    } else {
                        // The local state is set before the bridge write, so the row shows the new
                        // choice on the next recomposition.
                        current.value = name
                        // The same 1-based slot number that getMemoryCardSlotFilename was read
                        // with.
                        NativeAppBridge.setMemoryCardSlot(context, slot, name)
                    }
                },
                icon = R.drawable.memory_card_ic,
                iconColor = color,
            )
        }
    }
}

/** The card files in memcards/ (name, size, date) and the row that opens the create dialog. */
@Composable
internal fun LazyItemScope.MemoryCardFilesItem(
    memCards: SnapshotStateList<MemCardFile>,
    newCardName: MutableState<String>,
    showCreateDialog: MutableState<Boolean>,
) {
    val color = SettingsPalette.screen
    SettingsGroup(
        title = stringResource(R.string.settings_memcard_files),
        iconRes = R.drawable.save_ic,
        iconColor = color,
        subtitle = stringResource(R.string.settings_grp_memcard_files_sub),
    ) {
        if (memCards.isEmpty()) {
            // The create row below is still added after this notice, so a new card can be made
            // from an empty list.
            GroupedBlock(content = MemoryCardSettingsContent.emptyCardNotice)
        }
        for (card in memCards) {
            // Size and date are shown as stored in MemCardFile, joined by a middle dot.
            GroupedRow(
                title = card.name,
                subtitle = "${card.size} \u00b7 ${card.lastModified}",
                icon = R.drawable.memory_card_ic,
                iconColor = color,
            )
        }
        // The name is cleared before the dialog flag is set, so each opening starts with an empty
        // name.
        GroupedActionRow(
            title = stringResource(R.string.settings_memcard_create),
            onClick = {
                newCardName.value = ""
                showCreateDialog.value = true
            },
            icon = R.drawable.add_ic,
            iconColor = color,
        )
    }
}
