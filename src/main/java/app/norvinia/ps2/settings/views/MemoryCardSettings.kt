/*
 * Builds the Memory Cards settings tab, which lists the .ps2 files in the app's external memcards
 * folder and lets the user create a new card through a dialog. MemoryCardsTab owns all the screen
 * state: a snapshot list of MemCardFile entries filled by loadMemCardFiles, plus flags for dialog
 * visibility, the typed name and an in-progress creation. Confirming the dialog calls
 * createMemCard, which works on the IO dispatcher and reports back on the main thread. A
 * successful result closes the dialog, then clears and reloads the list. The slot section is added
 * above the file list only when the armSX2 engine is active or selected.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.mymcpp.MyMcManager
import app.norvinia.ps2.R
import app.norvinia.ps2.Style
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.norvinia.AppSettings
import java.io.File
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/* ────────── aba ────────── */

@Composable
fun MemoryCardSettings(
    isArmSX2Engine: Boolean = true,
) {
    // O parâmetro não é usado; aqui só a gestão dos ficheiros de memory card.
    MemoryCardsTab()
}

/**
 * Aba "Memory Cards". Para o armSX2 aparecem também as slots no topo; em
 * todos os engines lista os ficheiros .ps2 e permite criar um novo memory card.
 */
@Composable
private fun MemoryCardsTab() {
    val context = LocalContext.current
    // A snapshot-state list, so the LazyColumn items that read it recompose when loadMemCardFiles
    // appends to it or the list is cleared.
    val memCards = remember { androidx.compose.runtime.mutableStateListOf<MemCardFile>() }
    val showCreateDialog = remember { mutableStateOf(false) }
    val newCardName = remember { mutableStateOf("") }
    // True while createMemCard is running; it locks the dialog's text field and both buttons and
    // blocks dismissal, so the user cannot start a second creation.
    val isCreating = remember { mutableStateOf(false) }

    // Carrega os ficheiros na composição inicial.
    remember {
        // Wrapped in remember so the folder is scanned once per entry into composition instead of
        // on every recomposition; the true result is only the value being remembered.
        loadMemCardFiles(context, memCards)
        true
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
    ) {
        // Para o armSX2: mostra as slots no topo.
        val showSlots = NativeAppBridge.useArmSX2
            || AppSettings.isArmSX2Engine(AppSettings.getEmulatorEngine(context))
        // The slots item appears if either the bridge flag or the saved engine setting points to
        // armSX2, so a running armSX2 session shows slots even when a different engine is saved.
        if (showSlots) {
            // Gets the same list as the file section, so the slot view works from the files found
            // on disk.
            item(key = "grp_slots") { MemoryCardSlotsItem(memCards, context) }
        }

        // Lista de ficheiros.
        item(key = "grp_files") {
            MemoryCardFilesItem(
                memCards = memCards,
                newCardName = newCardName,
                showCreateDialog = showCreateDialog,
            )
        }
    }

    // Diálogo de criação de novo memory card.
    if (showCreateDialog.value) {
        CreateMemCardDialog(
            name = newCardName.value,
            onNameChange = { newCardName.value = it },
            isCreating = isCreating.value,
            onDismiss = { if (!isCreating.value) showCreateDialog.value = false },
            onConfirm = {
                isCreating.value = true
                createMemCard(context, newCardName.value) { success ->
                    isCreating.value = false
                    // Success is only reported after a new file was written, so the list is
                    // rebuilt from disk to include it, sorted newest first.
                    if (success) {
                        showCreateDialog.value = false
                        // loadMemCardFiles only appends, so the list must be emptied first or
                        // every existing card would show twice.
                        memCards.clear()
                        loadMemCardFiles(context, memCards)
                        android.widget.Toast.makeText(
                            context, context.getString(R.string.settings_memcard_created),
                            android.widget.Toast.LENGTH_SHORT,
                        ).show()
                    } else {
                        // Failure leaves the dialog open with the typed name so the user can
                        // change it; an empty name, a name with a path separator, an existing file
                        // or a failed write all end here.
                        android.widget.Toast.makeText(
                            context, context.getString(R.string.settings_memcard_create_failed),
                            android.widget.Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            },
        )
    }
}

// ────────────────────────────────────────────────────────────────────────────
//  Memory Cards — descobrir ficheiros na pasta memcards/
// ────────────────────────────────────────────────────────────────────────────

private fun loadMemCardFiles(context: Context, out: MutableList<MemCardFile>) {
    // The external files dir can be null, for example when shared storage is not available; the
    // list then stays empty.
    val baseDir = context.getExternalFilesDir("memcards") ?: return
    if (!baseDir.exists()) return
    val dateFmt = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault())
    // Only plain files ending in .ps2 are kept, newest modification time first; listFiles
    // returning null also leaves the list empty.
    baseDir.listFiles()
        ?.filter { it.isFile && it.name.endsWith(".ps2") }
        ?.sortedByDescending { it.lastModified() }
        ?.forEach { f ->
            val sizeKb = f.length() / 1024
            // Sizes use whole-number division: 8,388,608 bytes gives 8192 KB, shown as "8 MB";
            // 1536 KB shows as "1 MB"; exactly 1024 KB stays "1024 KB" because the test is
            // strictly greater.
            val sizeLabel = when {
                sizeKb > 1024 -> "${sizeKb / 1024} MB"
                else -> "$sizeKb KB"
            }
            // Appends to the caller's list without clearing it, so the caller is responsible for
            // emptying it first.
            out += MemCardFile(
                file = f,
                name = f.name,
                size = sizeLabel,
                lastModified = dateFmt.format(Date(f.lastModified())),
            )
        }
}

// ────────────────────────────────────────────────────────────────────────────
//  Diálogo "Criar Memory Card"
// ────────────────────────────────────────────────────────────────────────────

@Composable
private fun CreateMemCardDialog(
    name: String,
    onNameChange: (String) -> Unit,
    isCreating: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Closing from outside the dialog or with the back button goes through onDismiss, which the
    // caller ignores while isCreating is true.
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Style.Color.background, RoundedCornerShape(10.dp))
        ) {
            Column(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
                Text(stringResource(R.string.settings_memcard_create_title),
                    color = Style.Color.textColor3, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold)
                Spacer(Modifier.size(12.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .background(Style.Color.background2, RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    androidx.compose.foundation.text.BasicTextField(
                        value = name,
                        onValueChange = onNameChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isCreating,
                        textStyle = androidx.compose.ui.text.TextStyle(
                            color = Style.Color.textColor3, fontSize = 14.sp,
                        ),
                        singleLine = true,
                        cursorBrush = androidx.compose.ui.graphics.SolidColor(Style.Color.primary),
                    )
                    // The hint is drawn in the same Box as the text field, so it overlays the
                    // empty field like a placeholder and disappears once a character is typed.
                    if (name.isEmpty()) {
                        Text(stringResource(R.string.settings_memcard_create_hint),
                            color = Style.Color.textColor3.copy(alpha = 0.4f), fontSize = 14.sp)
                    }
                }
                Spacer(Modifier.size(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(38.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Style.Color.background3)
                            .clickable(enabled = !isCreating) { onDismiss() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(stringResource(R.string.settings_memcard_create_cancel),
                            color = Style.Color.textColor3, fontSize = 14.sp)
                    }
                    // Confirm is both styled and clickable only when the name has non-blank text
                    // and no creation is running, so whitespace alone cannot start createMemCard.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(38.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                if (name.isNotBlank() && !isCreating) Style.Color.primary
                                else Style.Color.background3,
                            )
                            .clickable(enabled = !isCreating && name.isNotBlank()) { onConfirm() },
                        contentAlignment = Alignment.Center,
                    ) {
                        // While creating, a fixed 18 dp spinner replaces the label so the 38 dp
                        // button keeps its height.
                        if (isCreating) Box(modifier = Modifier.size(18.dp)) {
                            CircularProgressIndicator(
                                color = Style.Color.textColor3, strokeWidth = 2.5.dp,
                            )
                        } else Text(
                            stringResource(R.string.settings_memcard_create_confirm),
                            color = if (name.isBlank()) Style.Color.textColor3.copy(alpha = 0.5f)
                                else Style.Color.background,
                            fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

// Cria o ficheiro em IO e entrega sempre o resultado na thread principal.
private fun createMemCard(context: Context, rawName: String, onResult: (Boolean) -> Unit) {
    // The scope is created here and not tied to any composable, so the job keeps running even if
    // the dialog leaves composition.
    CoroutineScope(Dispatchers.IO).launch {
        var success = false
        try {
            val fileName = rawName.trim()
            // Names are trimmed and must not contain / or \, so the card is always created
            // directly inside memcards and cannot point into another folder.
            if (fileName.isNotEmpty() && !fileName.contains('/') && !fileName.contains('\\')) {
                val baseDir = context.getExternalFilesDir("memcards")
                if (baseDir != null) {
                    // The folder may not exist before the first card is created; mkdirs creates
                    // it.
                    if (!baseDir.exists()) baseDir.mkdirs()
                    // The .ps2 suffix is only added when missing, so typing "Save" or "Save.ps2"
                    // both give Save.ps2, which matches the filter in loadMemCardFiles.
                    val name = if (fileName.endsWith(".ps2")) fileName else "$fileName.ps2"
                    val destFile = File(baseDir, name)
                    // An existing file is never overwritten; success stays false and the dialog
                    // reports failure.
                    if (!destFile.exists()) {
                        success = MyMcManager.createCard(destFile.absolutePath, 8)
                        // A failed creation that left a file behind has it removed, so a broken
                        // card is not shown on the next reload.
                        if (!success && destFile.exists()) destFile.delete()
                    }
                }
            }
        } catch (_: Exception) { success = false }
        // Runs after every path, including exceptions, so isCreating is always reset and the
        // callback can safely touch Compose state and show Toasts.
        withContext(Dispatchers.Main) { onResult(success) }
    }
}
