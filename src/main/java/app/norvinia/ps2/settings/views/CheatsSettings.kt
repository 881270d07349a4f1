/*
 * Builds the per-game cheats settings screen: a list of cheat groups for the current game's
 * serial, with switches, delete buttons, search, bulk toggles, and import, paste and (behind a
 * flag) community fetch. Every change goes through launchOp. It runs repository work on the IO
 * dispatcher under one mutex, then publishes a reloaded CheatsState, an active count and a toast
 * back on the composition's scope. The list reads only that state, so toggles write an optimistic
 * copy first and let the reload replace it. Plain state flags drive the dialogs, and the smaller
 * composables supply the reused rows, header, fields and buttons.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import android.net.Uri
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import app.norvinia.ps2.R
import app.norvinia.ps2.Style
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.settings.cheats.CheatsRepository
import app.norvinia.ps2.settings.cheats.PnachGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/**
 * 1 shl 20 is 1,048,576 bytes; readPicked rejects any document larger than this.
 */
private const val MAX_IMPORT_BYTES = 1 shl 20

@Composable
fun CheatsSettings(game: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held around each op's IO work, so two ops started close together never touch the repository
    // files at the same time.
    val opMutex = remember { Mutex() }
    // Read once for the life of this composition, since remember has no keys; a null or
    // whitespace-only serial becomes null, which hides the add buttons and makes every launchOp
    // return without doing anything.
    val serial = remember {
        NativeAppBridge.getGameSerial()?.trim()?.takeIf { it.isNotEmpty() }
    }
    // Stays null until the first load publishes, and the cheat list is only built once it is
    // non-null.
    var state by remember { mutableStateOf<CheatsState?>(null) }
    // Seeded from the repository's last known count, then replaced by each op result that carries
    // a non-negative active value.
    var active by remember { mutableIntStateOf(CheatsRepository.lastActive) }
    // Number of ops launched but not yet finished; it is raised before the coroutine starts and
    // lowered after the locked work returns.
    var busy by remember { mutableIntStateOf(0) }
    var pasteOpen by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf<String?>(null) }
    var confirmDeleteAll by remember { mutableStateOf(false) }
    val unlabeled = stringResource(R.string.settings_cheats_unlabeled)
    val accent = SettingsPalette.Speed
    // Guards fetch against being started twice and greys out its button until the op's onDone
    // clears it.
    var fetching by remember { mutableStateOf(false) }

    // Reads both the cheat file and the enabled set for a serial; it is only called inside op
    // work, so the disk reads happen on the IO dispatcher.
    val loaded: (String) -> CheatsState = { s ->
        CheatsState(CheatsRepository.load(context, s), CheatsRepository.enabled(context, s))
    }

    // Runs the work for the current serial on the IO dispatcher, one op at a time.
    fun launchOp(
        work: (String) -> OpResult,
        onDone: () -> Unit = {},
    ) {
        // Without a serial the op is dropped entirely: busy is untouched and onDone is never
        // called.
        val s = serial ?: return
        busy++
        scope.launch {
            // The lock wraps the IO switch, so each queued op sees the files exactly as the
            // previous op left them.
            val result = opMutex.withLock {
                withContext(Dispatchers.IO) { cheatsSettingsLaunchOpResult(work, s, context) }
            }
            busy--
            // Only the last queued op publishes its reload.
            if (busy == 0) state = result.state
            // A null active leaves the count alone, -1 means applying to the game failed and keeps
            // the old count, and any other value replaces it.
            result.active?.let {
                if (it == -1) {
                    Toast.makeText(context, R.string.settings_cheats_apply_failed, Toast.LENGTH_LONG).show()
                } else {
                    active = it
                }
            }
            result.message?.let {
                // Messages up to 60 characters get a short toast and longer ones a long toast; for
                // example, a two-line fetch result usually lands in the long case.
                Toast.makeText(context, it, if (it.length <= 60) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
            }
            // Runs after state, count and toast are handled, so callers such as fetch can reset
            // their own flags last.
            onDone()
        }
    }

    // Push the enabled set to the running game and return a reloaded snapshot.
    fun applyEnabledNow(
        s: String,
        toRemove: List<String> = emptyList(),
        successMessage: String? = null,
    ): OpResult {
        // The repository's result is carried as the op's active value, which launchOp uses to
        // update the count or to show the apply-failed toast.
        val applied = CheatsRepository.applyToRunningGame(context, game, s, toRemove)
        return OpResult(loaded(s), applied, successMessage)
    }

    // Toast text for a batch add/import.
    fun addedMessage(r: CheatsRepository.AddResult): String = when {
        // Checked in order: a failure wins over everything, any added code wins over repeats. For
        // example, 2 added with 3 repeated reports 2 added, while 0 added with 1 repeated reports
        // already present.
        r.failed -> context.getString(R.string.settings_cheats_failed)
        r.added.isNotEmpty() -> context.resources.getQuantityString(
            R.plurals.settings_cheats_added, r.added.size, r.added.size,
        )
        r.repeated > 0 -> context.getString(R.string.settings_cheats_already)
        else -> context.getString(R.string.settings_cheats_invalid)
    }

    // Returns at once while a fetch is running; otherwise it sets the flag that onDone clears when
    // the op finishes.
    fun fetch() {
        if (fetching) return
        fetching = true
        launchOp({ s ->
            val r = CheatsRepository.fetchCommunity(context, s, NativeAppBridge.getGameCRC(), unlabeled)
            val msg = when (r.status) {
                CheatsRepository.FetchStatus.FAILED -> context.getString(R.string.settings_cheats_fetch_failed)
                CheatsRepository.FetchStatus.NOT_FOUND -> context.getString(R.string.settings_cheats_fetch_none)
                // Builds up to two lines, the added count or up-to-date notice plus an optional
                // other-version note. For example, 3 added with otherVersion set gives two lines
                // joined by a newline.
                CheatsRepository.FetchStatus.OK -> listOfNotNull(
                    if (r.added == 0) {
                        context.getString(R.string.settings_cheats_fetch_up_to_date)
                    } else {
                        context.resources.getQuantityString(R.plurals.settings_cheats_fetch_added, r.added, r.added)
                    },
                    if (r.otherVersion) context.getString(R.string.settings_cheats_other_version) else null,
                ).joinToString("\n")
            }
            // Fetching does not apply anything to the game, so no active value is returned and the
            // count is left unchanged.
            OpResult(loaded(s), null, msg)
        }, onDone = { fetching = false })
    }

    fun setOn(enabled: Set<String>) {
        // Optimistic update so the switches flip immediately; the reload from the op later
        // replaces this copy. If nothing has loaded yet, state stays null.
        state = state?.let { CheatsState(it.file, enabled) }
        // Stores the new enabled set first and then applies it, so the running game always
        // receives the set that was just saved.
        launchOp({ s ->
            CheatsRepository.setEnabled(context, s, enabled)
            applyEnabledNow(s)
        })
    }

    // Serial never changes after the first composition, so this initial load runs once when the
    // screen enters.
    LaunchedEffect(serial) {
        launchOp({ s -> OpResult(loaded(s), null) })
    }

    // A null uri means the picker was cancelled, and nothing is queued.
    val importLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            uri ?: return@rememberLauncherForActivityResult
            // The file is read inside the op, so reading runs on the IO dispatcher under the lock.
            // Imported codes are stored but, unlike pasted ones, not enabled or applied.
            launchOp({ s ->
                val msg = when (val picked = readPicked(context, uri)) {
                    is Picked.Text -> addedMessage(CheatsRepository.addCodes(context, s, picked.value, unlabeled))
                    Picked.TooBig -> context.getString(R.string.settings_cheats_too_big)
                    Picked.Failed -> context.getString(R.string.settings_cheats_read_failed)
                }
                OpResult(loaded(s), null, msg)
            })
        }

    val st = state
    // Keeps the first group for each name, because names serve both as LazyColumn keys, which must
    // be unique, and as entries in the enabled set.
    val groups = remember(st) {
        (st?.file?.groups ?: emptyList()).distinctBy { it.name }
    }
    // Saveable, so the search text survives configuration changes while the groups themselves are
    // reloaded.
    var query by rememberSaveable { mutableStateOf("") }
    val visible = remember(groups, query) {
        // Case-insensitive substring match on the trimmed query; a blank query shows every group.
        if (query.isBlank()) groups else groups.filter { it.name.contains(query.trim(), ignoreCase = true) }
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
        item("cheats_warning") { CheatsWarning(accent) }
        if (serial != null) {
            item("cheats_add") {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    DialogButton(stringResource(R.string.settings_cheats_import), accent, true) {
                        // Any MIME type is accepted, and the content is checked later by size and
                        // by the repository's parsing.
                        importLauncher.launch(arrayOf("*/*"))
                    }
                    DialogButton(stringResource(R.string.settings_cheats_paste), accent, true) {
                        pasteOpen = true
                    }
                    if (SHOW_COMMUNITY_FETCH) {
                        // Disabled while a fetch is in flight, so only one community request runs
                        // at a time.
                        DialogButton(stringResource(R.string.settings_cheats_fetch), accent, !fetching) {
                            fetch()
                        }
                    }
                }
            }
        }
        item("cheats_header") {
            CheatsHeader(
                stringResource(R.string.settings_cheats_title),
                serial?.let {
                    "$it \u00b7 " + pluralStringResource(R.plurals.settings_cheats_active, active, active, groups.size)
                },
                R.drawable.cheats_icon,
                accent,
            )
        }
        if (serial == null) {
            item("cheats_no_game") {
                Text(
                    stringResource(R.string.settings_cheats_no_game),
                    Modifier.padding(16.dp),
                    color = Style.Color.TextColor3,
                    fontSize = 13.sp,
                )
            }
        } else if (st != null) {
            if (groups.isEmpty()) {
                item("cheats_empty") {
                    Text(
                        stringResource(R.string.settings_cheats_empty),
                        Modifier.padding(16.dp),
                        color = Style.Color.TextColor3,
                        fontSize = 13.sp,
                    )
                }
            } else {
                // The search field only appears once there are at least SEARCH_FROM groups.
                if (groups.size >= SEARCH_FROM) {
                    item("cheats_search") {
                        Box(Modifier.padding(bottom = 12.dp)) {
                            CheatTextField(query, { query = it }, stringResource(R.string.settings_cheats_search), true)
                        }
                    }
                }
                // Shown only for 2 to ENABLE_ALL_MAX visible groups that are not already all on.
                // For example, 5 visible with 2 enabled shows it, but 1 or 31 visible hides it.
                val canEnableAll = visible.size in 2..ENABLE_ALL_MAX &&
                    !st.enabled.containsAll(visible.map { it.name })
                val hasEnabled = st.enabled.isNotEmpty()
                // Toggle rows come first, then the cheats (or a single "no match" row).
                val firstCheat = (if (canEnableAll) 1 else 0) + (if (hasEnabled) 1 else 0)
                // coerceAtLeast keeps one slot for the no-match row, so the card still gets its
                // rounded bottom when the filter matches nothing.
                val rowCount = firstCheat + visible.size.coerceAtLeast(1)
                if (canEnableAll) {
                    item("cheats_enable_all") {
                        CardRow(0, rowCount) {
                            Text(
                                stringResource(R.string.settings_cheats_enable_all),
                                Modifier.fillMaxWidth()
                                    .clickable { setOn(st.enabled + visible.map { it.name }) }
                                    .padding(16.dp),
                                color = accent,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                if (hasEnabled) {
                    item("cheats_disable_all") {
                        // Sits directly above the first cheat: index 1 when enable-all is shown,
                        // otherwise index 0.
                        CardRow(firstCheat - 1, rowCount) {
                            Text(
                                stringResource(R.string.settings_cheats_disable_all),
                                Modifier.fillMaxWidth()
                                    .clickable { setOn(emptySet()) }
                                    .padding(16.dp),
                                color = accent,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                if (visible.isEmpty()) {
                    item("cheats_no_match") {
                        CardRow(firstCheat, rowCount) {
                            Text(
                                stringResource(R.string.settings_cheats_no_match),
                                Modifier.padding(16.dp),
                                color = Style.Color.TextColor3,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
                // The prefix keeps cheat keys apart from the fixed item keys such as
                // cheats_warning.
                itemsIndexed(visible, key = { _, g -> "cheat:" + g.name }) { index, g ->
                    CardRow(firstCheat + index, rowCount) {
                        val on = g.name in st.enabled
                        CheatRow(
                            g,
                            on,
                            accent,
                            onToggle = { setOn(if (on) st.enabled - g.name else st.enabled + g.name) },
                            onDelete = { confirmDelete = g.name },
                        )
                    }
                }
            }
        }
        item("cheats_list_end") { Spacer(Modifier.height(16.dp)) }
        // Depends on the unfiltered groups, so delete-all stays available even when the search
        // matches nothing.
        if (groups.isNotEmpty()) {
            item("cheats_delete") {
                Text(
                    stringResource(R.string.settings_cheats_delete_all),
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .clickable { confirmDeleteAll = true }
                        .padding(16.dp),
                    color = SettingsPalette.Danger,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }

    if (pasteOpen) {
        PasteCodesDialog(
            onDismiss = { pasteOpen = false },
            onAdd = { name, codes ->
                pasteOpen = false
                launchOp({ s ->
                    val r = CheatsRepository.addCodes(context, s, codes, name.ifBlank { unlabeled })
                    // If nothing was added, the screen only reloads and reports why; newly added
                    // groups are otherwise enabled on top of the current set and pushed to the
                    // game.
                    if (r.added.isEmpty()) {
                        OpResult(loaded(s), null, addedMessage(r))
                    } else {
                        CheatsRepository.setEnabled(
                            context, s, CheatsRepository.enabled(context, s) + r.added,
                        )
                        applyEnabledNow(s, successMessage = addedMessage(r))
                    }
                })
            },
        )
    }

    // A non-null name both opens the dialog and names the group to delete.
    confirmDelete?.let { name ->
        ConfirmDialog(
            text = stringResource(R.string.settings_cheats_delete_confirm, name),
            onDismiss = { confirmDelete = null },
            onConfirm = {
                confirmDelete = null
                launchOp({ s ->
                    CheatsRepository.remove(context, s, name)
                    // The removed name is also passed to the running game, so it can drop a cheat
                    // that no longer exists in the file.
                    applyEnabledNow(s, toRemove = listOf(name))
                })
            },
        )
    }

    if (confirmDeleteAll) {
        ConfirmDialog(
            text = stringResource(R.string.settings_cheats_delete_all_confirm),
            onDismiss = { confirmDeleteAll = false },
            onConfirm = {
                confirmDeleteAll = false
                launchOp({ s ->
                    val removed = CheatsRepository.removeAll(context, s)
                    // Passes the names the repository reports as removed, so the game drops
                    // exactly those.
                    applyEnabledNow(s, toRemove = removed)
                })
            },
        )
    }
}

@Composable
internal fun CheatsHeader(title: String, subtitle: String?, icon: Int, accent: Color) {
    // Icon bubble, then a title with an optional smaller subtitle; the subtitle row is left out
    // when it is null.
    Row(
        Modifier.padding(start = 2.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingsIconBubble(icon, accent, 28.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, color = Style.Color.TextColor, fontSize = 16.sp, fontWeight = FontWeight.Black)
            if (subtitle != null) {
                Text(subtitle, color = Style.Color.TextColor3, fontSize = 11.sp)
            }
        }
    }
}

// One row of a card: the first and last rows carry the rounded corners.
@Composable
internal fun CardRow(index: Int, count: Int, content: @Composable () -> Unit) {
    // With count 3, index 0 gets the top corners and index 2 the bottom; with count 1, the single
    // row gets both.
    val top = if (index == 0) 16.dp else 0.dp
    val bottom = if (index == count - 1) 16.dp else 0.dp
    Box(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(top, top, bottom, bottom))
            .background(Style.Color.Background3.copy(alpha = 0.45f))
            .padding(top = if (index == 0) 0.dp else 1.dp),
    ) {
        content()
    }
}

@Composable
internal fun CheatRow(
    group: PnachGroup,
    on: Boolean,
    accent: Color,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    val codes = pluralStringResource(R.plurals.settings_cheats_codes, group.codeCount, group.codeCount)
    // Descriptions longer than 120 characters are cut to 120 and given an ellipsis; for example,
    // 200 characters become 121.
    val description = group.description?.let { if (it.length > 120) it.take(120) + "\u2026" else it }
    GroupedRow(
        title = group.name,
        subtitle = listOfNotNull(description, codes).joinToString(" \u00b7 "),
        iconColor = accent,
        onClick = onToggle,
    ) {
        Icon(
            painterResource(R.drawable.delete_icon),
            stringResource(R.string.settings_cheats_delete),
            Modifier.size(36.dp).clip(CircleShape).clickable(onClick = onDelete).padding(8.dp),
            tint = Style.Color.TextColor3,
        )
        Spacer(Modifier.width(4.dp))
        // The switch and a tap on the row both call onToggle, so either one flips the cheat.
        SettingsSwitch(on) { onToggle() }
    }
}

@Composable
internal fun CheatsWarning(accent: Color) {
    Row(
        Modifier.fillMaxWidth()
            .padding(bottom = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(accent.copy(alpha = 0.12f))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(R.drawable.warning_ic), null, Modifier.size(22.dp), tint = accent)
        Spacer(Modifier.width(10.dp))
        Text(stringResource(R.string.settings_cheats_warning), color = Style.Color.TextColor2, fontSize = 12.sp)
    }
}

@Composable
private fun PasteCodesDialog(onDismiss: () -> Unit, onAdd: (String, String) -> Unit) {
    // Remembered only while the dialog is shown, so reopening it starts with empty fields.
    var name by remember { mutableStateOf("") }
    var codes by remember { mutableStateOf("") }
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        val view = LocalView.current
        // Sets the dialog window to resize for the keyboard, which lets imePadding below keep the
        // fields visible; if the parent is not a DialogWindowProvider, nothing changes.
        LaunchedEffect(Unit) {
            (view.parent as? DialogWindowProvider)?.window
                ?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        Box(
            Modifier.fillMaxSize()
                .imePadding()
                .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.padding(24.dp)
                    .widthIn(max = 400.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Style.Color.Background2)
                    // Swallows taps so they don't reach the dismissing backdrop.
                    .clickable(remember { MutableInteractionSource() }, null) {}
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            ) {
                Text(
                    stringResource(R.string.settings_cheats_paste),
                    color = Style.Color.TextColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                Text(stringResource(R.string.settings_cheats_paste_desc), color = Style.Color.TextColor3, fontSize = 13.sp)
                Spacer(Modifier.height(14.dp))
                // The name is capped at 80 characters as it is typed.
                CheatTextField(name, { name = it.take(80) }, stringResource(R.string.settings_cheats_name), true)
                Spacer(Modifier.height(10.dp))
                // A monospace, multi-line field whose placeholder shows the expected code line
                // format.
                CheatTextField(codes, { codes = it }, "patch=1,EE,00000000,word,00000000", false, true)
                Spacer(Modifier.height(14.dp))
                // Add stays disabled until some non-blank code text is entered.
                DialogButtons(
                    stringResource(R.string.settings_cheats_add),
                    Style.Color.Primary,
                    codes.isNotBlank(),
                    onDismiss,
                ) { onAdd(name, codes) }
            }
        }
    }
}

@Composable
internal fun CheatTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean,
    monospace: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(
            color = Style.Color.TextColor,
            fontSize = 14.sp,
            fontFamily = if (monospace) FontFamily.Monospace else null,
        ),
        placeholder = {
            Text(
                placeholder,
                color = Style.Color.TextColor3,
                fontSize = 14.sp,
                fontFamily = if (monospace) FontFamily.Monospace else null,
            )
        },
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else 6,
        minLines = if (singleLine) 1 else 3,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = Style.Color.Primary,
            focusedBorderColor = Style.Color.Primary,
            unfocusedBorderColor = Style.Color.TextColor3,
        ),
    )
}

@Composable
private fun ConfirmDialog(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The confirm button always reads delete in the danger color, since both uses of this dialog
    // are deletions.
    SettingsDialog(text, onDismiss = onDismiss) {
        DialogButtons(
            stringResource(R.string.settings_cheats_delete),
            SettingsPalette.Danger,
            true,
            onDismiss,
            onConfirm,
        )
    }
}

@Composable
private fun DialogButtons(
    confirmText: String,
    color: Color,
    enabled: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        // Cancel uses the platform's string and is always enabled.
        DialogButton(stringResource(android.R.string.cancel), Style.Color.TextColor3, true, onCancel)
        Spacer(Modifier.width(8.dp))
        DialogButton(confirmText, color, enabled, onConfirm)
    }
}

@Composable
private fun DialogButton(text: String, color: Color, enabled: Boolean, onClick: () -> Unit) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = if (enabled) color else Style.Color.TextColor4,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}

// Reads the picked document as UTF-8, giving up once it grows past MAX_IMPORT_BYTES.
private fun readPicked(context: Context, uri: Uri): Picked = runCatching {
    // A null stream, or any exception while reading, becomes Picked.Failed.
    val stream = context.contentResolver.openInputStream(uri) ?: return@runCatching Picked.Failed
    stream.use { input ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16384)
        var read = input.read(buf)
        while (read >= 0) {
            out.write(buf, 0, read)
            // The size is checked after every chunk, so a file of exactly 1,048,576 bytes is
            // accepted and one of 1,048,577 bytes stops as TooBig.
            if (out.size() > MAX_IMPORT_BYTES) return@use Picked.TooBig
            read = input.read(buf)
        }
        // Malformed UTF-8 sequences are replaced with the replacement character rather than
        // failing.
        Picked.Text(out.toString(Charsets.UTF_8.name()))
    }
}.getOrElse { Picked.Failed }

/**
 * Number of distinct groups at which the search field appears.
 */
private const val SEARCH_FROM = 15
/**
 * Largest number of visible groups for which enable-all is offered.
 */
private const val ENABLE_ALL_MAX = 30
/**
 * Controls whether the community fetch button is built at all.
 */
private const val SHOW_COMMUNITY_FETCH = false
