package app.norvinia.ps2.settings.views

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import app.norvinia.ps2.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class ImportPasteGroupContent(
    private val scope: CoroutineScope,
    private val lock: Mutex,
    private val context: Context,
    private val unlabeledName: String,
    private val addColor: Color,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val fetching: MutableState<Boolean>,
    private val serial: String,
    private val pending: MutableIntState,
    private val state: MutableState<CheatsState>,
    private val active: MutableIntState,
    private val pasteOpen: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        val importTitle = stringResource(R.string.settings_cheats_import)
        // Keyed on the launcher, so a new launcher instance replaces the one captured in the
        // lambda.
        val onImport = remember(importLauncher) {
            { importLauncher.launch(arrayOf("*/*")) }
        }
        GroupedActionRow(
            title = importTitle,
            onClick = onImport,
            description = stringResource(R.string.settings_cheats_import_desc),
            icon = R.drawable.ic_down,
            tint = addColor,
        )

        val pasteTitle = stringResource(R.string.settings_cheats_paste)
        // Has no keys, so the lambda keeps the pasteOpen from the first composition.
        val onPaste = remember { { pasteOpen.value = true } }
        GroupedActionRow(
            title = pasteTitle,
            onClick = onPaste,
            description = stringResource(R.string.settings_cheats_paste_desc),
            icon = R.drawable.add2_ic,
            tint = addColor,
        )
    }

    // Not bound to any row in this group.
    private fun fetchCheats() {
        // The arguments are positional and several share a type, such as pending and active, which
        // are both MutableIntState. Swapping them would still compile, so their order must follow
        // fetch's parameter list exactly.
        fetch(
            fetching,
            context,
            unlabeledName,
            serial,
            scope,
            pending,
            lock,
            state,
            active,
        )
    }
}
