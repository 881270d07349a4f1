/*
 * Builds the in-game save screen in Jetpack Compose on top of NativeAppBridge. GameSaves checks
 * the engine flag and the running game's serial to decide between a two-tab layout and a bare slot
 * list. The first tab shows save-state slots, and the second shows only a notice. Each slot row
 * reads its thumbnail, file time and origin from the bridge. Save and load go through caller
 * callbacks that take a completion lambda, and the row's pill shows a spinner until that lambda
 * fires. ImportSaveItem holds its own slot choice, progress and translated description, and shows
 * a shimmer placeholder while the translation is pending.
 */
package app.norvinia.ps2.settings.views

import android.text.format.DateUtils
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.Style
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.norvinia.models.GameSaveLink
import app.norvinia.ps2.utils.LibreTranslator
import app.norvinia.ps2.utils.imageFromBytes

/**
 * Hosts the save screen and picks the layout. The tab header appears only when both the engine
 * flag and the serial match hold. Otherwise SaveSlotsTab is shown directly, and saves and onImport
 * are never reached.
 */
@Composable
fun GameSaves(
    onSave: (Int, (Boolean) -> Unit) -> Unit,
    onLoad: (NativeAppBridge.SaveEntry, (Boolean) -> Unit) -> Unit,
    saves: List<GameSaveLink> = emptyList(),
    onImport: (GameSaveLink, slot: Int, onProgress: (Int) -> Unit, onDone: (Boolean) -> Unit) -> Unit = { _, _, _, _ -> },
) {
    // Two tabs (SAVES | IMPORTAR DO NORVINIA) only when ArmSX2 is in use AND
    // the loaded game's serial contains SLUS21269. Otherwise only the save
    // slots are shown, without tabs.
    val isSlus = remember {
        // A null serial becomes an empty string, which can never contain the target id, so the
        // result is false.
        val serial = NativeAppBridge.getGameSerial() ?: ""
        // Only the first space-separated token is checked. The next line uppercases it and drops
        // every non letter/digit, so a token like "ab-12.3" is reduced to "AB123" before the
        // substring test.
        val id = serial.split(" ").firstOrNull() ?: ""
        id.uppercase().filter { it.isLetterOrDigit() }.contains("SLUS21269")
    }

    // Index into tabs. It starts on the slot list and survives recomposition, but resets when
    // GameSaves leaves the composition.
    val selectedTab = remember { mutableIntStateOf(0) }
    val tabs = listOf("SAVES", "IMPORTAR DO NORVINIA")

    Column(Modifier.fillMaxSize()) {
        // Tab row only when ArmSX2 is in use && isSlus
        if (NativeAppBridge.useArmSX2 && isSlus) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(Style.Color.adsBackground)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // The remembered interaction source is keyed by position inside this loop, which
                // holds up because the tab list is fixed at two entries.
                tabs.forEachIndexed { index, label ->
                    val isSelected = selectedTab.intValue == index
                    val interactionSource = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 4.dp)
                            .height(28.dp)
                            .background(
                                if (isSelected) Style.Color.primary else Style.Color.background3,
                                CircleShape,
                            )
                            .clickable(interactionSource = interactionSource, indication = null) {
                                // Sets the tab index directly. The when below reads it, so a click
                                // swaps the content on the next recomposition.
                                selectedTab.intValue = index
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label,
                            color = if (isSelected) Style.Color.darkTextColor else Style.Color.primary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // Only indices 0 and 1 map to content; any other value would render nothing below the
            // header.
            when (selectedTab.intValue) {
                0 -> SaveSlotsTab(onSave, onLoad)
                1 -> ImportSavesTab(saves, onImport)
            }
        } else {
            // Otherwise: just show SaveSlotsTab, without tabs.
            SaveSlotsTab(onSave, onLoad)
        }
    }
}

/** SaveSlotsTab -- the save/load slots LazyColumn. */
@Composable
private fun SaveSlotsTab(
    onSave: (Int, (Boolean) -> Unit) -> Unit,
    onLoad: (NativeAppBridge.SaveEntry, (Boolean) -> Unit) -> Unit,
) {
    // Falls back to the pause-menu title when the app title is blank, and to an empty string if
    // that is null too.
    val gameTitle = NativeAppBridge.appGameTitle.ifBlank {
        NativeAppBridge.getPauseGameTitle() ?: ""
    }
    // The entry list is read from the bridge once, when this tab first composes. The MutableState
    // itself, not its value, is passed on to SaveSlotsGroup.
    val entries = remember { mutableStateOf(NativeAppBridge.saveStateEntries()) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
    ) {
        // A fixed key keeps the group's item identity stable across recompositions of the list.
        item(key = "grp_saves") {
            // Runs the group's invoke with the group object as receiver, so the group's content
            // composes inside this item.
            with(SaveSlotsGroup(gameName = gameTitle, entries = entries, onSave = onSave, onLoad = onLoad)) { invoke() }
        }
    }
}


/**
 * One slot row: thumbnail, title and age, an optional origin tag, and save and load pills. The
 * caller's onSave receives the slot index and a completion lambda. When that lambda runs, the
 * spinner clears and onSaveFinished is called, giving the parent a chance to refresh its entries.
 */
@Composable
internal fun SaveSlotRow(
    index: Int,
    entry: NativeAppBridge.SaveEntry?,
    canSave: Boolean,
    onSave: (Int, (Boolean) -> Unit) -> Unit,
    onLoad: (NativeAppBridge.SaveEntry, (Boolean) -> Unit) -> Unit,
    onSaveFinished: () -> Unit,
) {
    // In-flight state of the save action: its pill shows a spinner and is
    // not clickable until the callback fires.
    val saving = remember { mutableStateOf(false) }

    Row(
        Modifier
            .fillMaxWidth()
            .background(Style.Color.background2)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // 96x54 thumbnail. Empty slots fall back to the controller glyph.
        val bitmap = entry?.let { NativeAppBridge.getImageForEntry(it) }
            ?.let { bytes -> imageFromBytes(bytes) }

        // The thumbnail box keeps its fixed size and rounded clip whether it holds a cropped image
        // or the fallback icon, so rows stay aligned.
        Box(
            Modifier
                .size(width = 96.dp, height = 54.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Style.Color.background4),
            contentAlignment = Alignment.Center,
        ) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "save $index",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(
                    painter = painterResource(R.drawable.game_controller_ic),
                    contentDescription = "save $index",
                    modifier = Modifier.size(22.dp),
                    tint = Style.Color.textColor4,
                )
            }
        }

        Spacer(Modifier.width(12.dp))

        Column(Modifier.weight(1f)) {
            Text(
                "Slot $index",
                color = Style.Color.textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            // The time is 0 when there is no entry or when the file reports 0. Either case leaves
            // the subtitle blank for a filled slot instead of showing an age.
            val mtime = entry?.let { NativeAppBridge.saveEntryFile(it) }?.lastModified() ?: 0L
            // Order matters here: an empty slot always shows the "empty" string, even before the
            // time is checked.
            val subtitle = when {
                entry == null -> stringResource(R.string.settings_grp_slot_empty)
                mtime > 0L -> savedAgo(mtime)
                else -> ""
            }
            Text(
                subtitle,
                color = Style.Color.textColor3,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Tag saves whose origin is "default" when ArmSX2 is in use.
            if (NativeAppBridge.useArmSX2 && entry?.origin == "default") {
                Text(
                    stringResource(R.string.settings_save_from_default_engine),
                    modifier = Modifier
                        .padding(top = 3.dp)
                        .background(
                            Style.Color.background3,
                            RoundedCornerShape(4.dp),
                        )
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    color = Style.Color.textColor3,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        Spacer(Modifier.width(8.dp))

        // Save action — only when saving is allowed.
        if (canSave) {
            // Tapping the pill disables it through loading. NativeAppBridge.resume() runs as soon
            // as onSave returns, without waiting for the completion lambda. The spinner stays
            // until that lambda sets saving back to false.
            SaveActionPill(
                text = stringResource(R.string.settings_grp_save),
                iconRes = R.drawable.save_ic,
                loading = saving.value,
                onClick = {
                    saving.value = true
                    onSave(index) {
                        saving.value = false
                        onSaveFinished()
                    }
                    NativeAppBridge.resume()
                },
            )
        }

        // Load action — only on non-empty slots.
        if (entry != null) {
            // This state is remembered inside the entry check, so it is dropped and recreated at
            // false if the slot becomes empty and is later filled again.
            val loading = remember { mutableStateOf(false) }

            // The gap is added only when a save pill sits to the left.
            if (canSave) Spacer(Modifier.width(6.dp))

            // The load flow mirrors the save flow but does not resume emulation or notify the
            // parent. Clearing the spinner is left entirely to the callback passed to onLoad.
            SaveActionPill(
                text = stringResource(R.string.settings_grp_load),
                iconRes = R.drawable.restore_ic,
                loading = loading.value,
                onClick = {
                    loading.value = true
                    onLoad(entry) { loading.value = false }
                },
            )
        }
    }
}


/**
 * A rounded action button. Clicks are disabled while loading, so a second tap cannot start another
 * save or load before the first one completes. The icon is replaced by a spinner of the same 16dp
 * size, so the pill does not change width.
 */
@Composable
private fun SaveActionPill(
    text: String,
    iconRes: Int,
    loading: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .height(36.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Style.Color.background4)
            .clickable(enabled = !loading, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Style.Color.primary,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Style.Color.primary,
            )
        }
        Spacer(Modifier.width(6.dp))
        Text(
            text,
            color = Style.Color.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Formats a file time as an abbreviated relative span from now. Differences under one minute use
 * one-second resolution and larger ones use one-minute resolution. For example, a save 40 s old
 * reports seconds, while one 5 min 30 s old is reported in minutes. A time ahead of the clock
 * gives a negative diff and so also takes the one-second path.
 */
private fun savedAgo(millis: Long): String {
    val now = System.currentTimeMillis()
    val diff = now - millis
    return DateUtils.getRelativeTimeSpanString(
        millis,
        now,
        if (diff < 60_000L) 1_000L else 60_000L,
        DateUtils.FORMAT_ABBREV_RELATIVE,
    ).toString()
}

/**
 * Shows a centred notice string and does not read saves or onImport.
 */
@Composable
private fun ImportSavesTab(
    saves: List<GameSaveLink>,
    onImport: (GameSaveLink, slot: Int, onProgress: (Int) -> Unit, onDone: (Boolean) -> Unit) -> Unit,
) {
    // Importing is discontinued: only a notice is shown.
    Box(
        Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            stringResource(R.string.settings_import_discontinued),
            color = Style.Color.textColor4,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
    }
}

/**
 * One import card. The caller's onImport gets the link, the chosen slot, a progress callback and a
 * done callback. Slot choice, progress and translation are local state that persist across
 * recompositions of this item.
 */
@Composable
private fun ImportSaveItem(
    link: GameSaveLink,
    onImport: (GameSaveLink, slot: Int, onProgress: (Int) -> Unit, onDone: (Boolean) -> Unit) -> Unit,
) {
    // Slot choices run from 1 to 5, matching the selector loop below, and slot 1 is preselected.
    val selectedSlot = remember { mutableIntStateOf(1) }
    val importing = remember { mutableStateOf(false) }
    // -1 means no percentage is known, and the button then shows the plain "importing" text. Only
    // values in 0..100 are shown as a percentage.
    val importProgress = remember { mutableIntStateOf(-1) }

    // Translated description (a cached translation skips the shimmer)
    val cachedDesc = LibreTranslator.getCachedTranslation(link.description)
    val translatedDesc = remember { mutableStateOf(cachedDesc ?: "") }
    // A blank description never shows the shimmer, and the effect fills in the fallback label.
    val isTranslating = remember { mutableStateOf(cachedDesc == null && link.description.isNotBlank()) }

    // Keyed on the description, so the effect runs again and any running translation is cancelled
    // if the text changes. The effect is also cancelled when the card leaves the composition.
    LaunchedEffect(link.description) {
        if (link.description.isBlank()) {
            // Blank input gets the same "Save #id" label the text below uses as its empty
            // fallback.
            translatedDesc.value = "Save #${link.id}"
            isTranslating.value = false
        } else if (cachedDesc == null) {
        isTranslating.value = true
            // Runs inside the effect's coroutine, so the shimmer stays up until this call returns
            // its result.
            translatedDesc.value = LibreTranslator.translate(link.description)
            isTranslating.value = false
        }
    }

    Box(
        modifier = Modifier
            .padding(bottom = 10.dp)
            .fillMaxWidth()
            .background(Style.Color.background2, RoundedCornerShape(8.dp))
            .padding(14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column {
            // Description with translation
            if (isTranslating.value) {
                ShimmerTextPlaceholder()
            } else {
                // ifEmpty covers an empty translation result, falling back to the id label instead
                // of an empty line.
                Text(
                    translatedDesc.value.ifEmpty { "Save #${link.id}" },
                    color = Style.Color.textColor3,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // Downloads count
            if (link.downloads > 0) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "${link.downloads} ${stringResource(R.string.settings_import_count)}",
                    color = Style.Color.textColor4,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }

            Spacer(Modifier.height(6.dp))

            Text("Slot:", color = Style.Color.textColor4, fontSize = 12.sp)

            Spacer(Modifier.height(6.dp))

            // Slot selector
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Five equal-width boxes. Each one compares its number with selectedSlot, so
                // exactly one is highlighted.
                for (slot in 1..5) {
                    val sel = selectedSlot.intValue == slot
                    Box(
                        Modifier
                            .weight(1f)
                            .height(36.dp)
                            .background(
                                if (sel) Style.Color.primary else Style.Color.background3,
                                RoundedCornerShape(6.dp),
                            )
                            .clickable {
                                // Changes are ignored while an import runs, so the slot sent to
                                // onImport cannot differ from the one shown.
                                if (!importing.value) {
                                    selectedSlot.intValue = slot
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "$slot",
                            color = if (sel) Style.Color.darkTextColor else Style.Color.textColor3,
                            fontSize = 14.sp,
                            fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // Import button with progress
            Button(
                onClick = {
                    importing.value = true
                    importProgress.intValue = 0
                    onImport(link, selectedSlot.intValue,
                        { pct -> importProgress.intValue = pct },
                    ) {
                        importing.value = false
                        importProgress.intValue = -1
                    }
                },
                modifier = Modifier.fillMaxWidth().height(40.dp),
                enabled = !importing.value,
                shape = RoundedCornerShape(8.dp),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = Style.Color.primary,
                    contentColor = Style.Color.darkTextColor,
                    disabledContainerColor = Style.Color.background3,
                    disabledContentColor = Style.Color.textColor4,
                ),
                contentPadding = PaddingValues(0.dp),
            ) {
                if (importing.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Style.Color.darkTextColor,
                        strokeWidth = 3.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                    // Values outside 0..100, including the -1 reset, drop the percentage and show
                    // only the localized "importing" text.
                    val progressText = if (importProgress.intValue in 0..100)
                        "${stringResource(R.string.settings_importing)} (${importProgress.intValue}%)"
                    else stringResource(R.string.settings_importing)
                    Text(progressText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                } else {
                    Text(
                        "${stringResource(R.string.settings_import)} → Slot ${selectedSlot.intValue}",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/** Text-shaped shimmer placeholder shown while the description is being translated. */
@Composable
private fun ShimmerTextPlaceholder() {
    // The offset moves linearly from -300 to 600 over 1000 ms and then jumps back. Because the
    // value is read during composition, the brush is rebuilt on every frame.
    val infiniteTransition = rememberInfiniteTransition(label = "shimmer")
    val translateAnim = infiniteTransition.animateFloat(
        initialValue = -300f,
        targetValue = 600f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmerOffset",
    )

    // The highlight band is 200 units wide and runs from the offset to offset+200. At the start it
    // spans -300..-100, which is left of the boxes, and at the end it spans 600..800. Both bars
    // use the same brush, so their shimmer moves in step.
    val shimmerBrush = Brush.linearGradient(
        colors = listOf(
            Style.Color.background3,
            Style.Color.background4,
            Style.Color.background3,
        ),
        start = Offset(translateAnim.value, 0f),
        end = Offset(translateAnim.value + 200f, 0f),
    )

    Column {
        // Line 1 (wider)
        Box(
            Modifier
                .fillMaxWidth(0.75f)
                .height(14.dp)
                .background(shimmerBrush, RoundedCornerShape(4.dp)),
        )
        Spacer(Modifier.height(6.dp))
        // Line 2 (shorter)
        Box(
            Modifier
                .fillMaxWidth(0.5f)
                .height(12.dp)
                .background(shimmerBrush, RoundedCornerShape(4.dp)),
        )
    }
}
