/*
 * Builds the pieces of a grouped settings screen in Jetpack Compose. SettingsGroup draws a header
 * and hands its content to GroupedCard, and the GroupedRow variants (switch, choice, dialog,
 * action) plus GroupedBlock fill that card. Choice and dialog rows keep a remembered open flag
 * and, while it is set, show SettingsDialog, which can host SettingsChoiceList,
 * SettingsDialogSlider or SettingsDialogStepper. Values arrive only as parameters and changes
 * leave only through callbacks, so the caller must feed updated values back in for the UI to
 * change. Colours come from Style.Color.
 */
package app.norvinia.ps2.settings.views

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.norvinia.ps2.Style

/** A titled group of rows — a bold header beside a tinted icon bubble, above a [GroupedCard] holding the content. */
@Composable
fun SettingsGroup(
    title: String,
    iconRes: Int,
    iconColor: Color,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first in the chain, so its padding sits outside the 16dp bottom
    // gap that separates one group from the next.
    Column(modifier = modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        Row(
            modifier = Modifier.padding(start = 2.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 28dp bubble, so the icon inside is 14dp under SettingsIconBubble's half-size rule.
            SettingsIconBubble(iconRes, iconColor, size = 28.dp)
            Spacer(modifier = Modifier.width(10.dp))
            Column {
                Text(
                    text = title,
                    color = Style.Color.textColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                )
                // Only null hides the subtitle line; an empty string still adds a Text.
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        color = Style.Color.textColor3,
                        fontSize = 11.sp,
                    )
                }
            }
        }
        // The content lambda goes straight into the card, so each row is a direct child of its
        // spaced column, and that is what turns the 1dp gaps into dividers.
        GroupedCard(content = content)
    }
}

/**
 * A rounded container whose children are stacked 1dp apart, so the card
 * background shows through as hairline dividers.
 */
@Composable
fun GroupedCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes before background so the tint is rounded too. The card tint is background3 at
    // 0.45 alpha, and rows paint an opaque background2 over it, so only the 1dp gaps between
    // children show the tint. spacedBy adds no gap before the first child or after the last.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Style.Color.background3.copy(alpha = 0.45f)),
        verticalArrangement = Arrangement.spacedBy(1.dp),
        content = content,
    )
}

/**
 * One tappable row inside a [GroupedCard] — icon, title + subtitle on the
 * left, arbitrary trailing content on the right. Renders at 0.4 alpha when
 * [enabled] is false.
 */
@Composable
fun GroupedRow(
    title: String,
    subtitle: String? = null,
    @DrawableRes icon: Int? = null,
    iconColor: Color = Style.Color.primary,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // With no onClick the row gets no clickable modifier at all, so it shows no ripple. With
    // onClick set but enabled false, the handler stays attached but is disabled.
    val clickable = if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier
    // Order matters here. Background comes before alpha, so the row fill stays opaque while icon,
    // text and trailing content fade to 0.4. Clickable comes before padding, so the whole padded
    // area is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Style.Color.background2)
            .then(clickable)
            .alpha(if (enabled) 1f else 0.4f)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            SettingsIconBubble(icon, iconColor, size = 36.dp)
            Spacer(modifier = Modifier.width(12.dp))
        }
        // weight(1f) gives the text column all width left over, which pushes the trailing content
        // to the end and makes long titles wrap rather than crowd it out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = Style.Color.textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            if (subtitle != null) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    color = Style.Color.textColor3,
                    fontSize = 12.sp,
                )
            }
        }
        // This 10dp gap is added even when trailing draws nothing.
        Spacer(modifier = Modifier.width(10.dp))
        trailing()
    }
}

/** A [GroupedRow] whose whole row toggles and whose trailing switch mirrors the state. */
@Composable
fun GroupedSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    subtitle: String? = null,
    @DrawableRes icon: Int? = null,
    iconColor: Color = Style.Color.primary,
    enabled: Boolean = true,
) {
    // The row click sends !checked, captured at composition. It is remembered on checked and the
    // callback, so it is rebuilt whenever either changes. The switch itself reports its own new
    // value. If the caller does not update checked, both the row and the switch stay as they were.
    GroupedRow(
        title = title,
        subtitle = subtitle,
        icon = icon,
        iconColor = iconColor,
        enabled = enabled,
        onClick = remember(checked, onCheckedChange) { { onCheckedChange(!checked) } },
        trailing = { SettingsSwitch(checked, enabled, onCheckedChange) },
    )
}

/** A [GroupedRow] that opens a dialog with the full option list for a single-choice setting. */
@Composable
fun GroupedChoiceRow(
    title: String,
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    subtitle: String? = null,
    @DrawableRes icon: Int? = null,
    iconColor: Color = Style.Color.primary,
    enabled: Boolean = true,
) {
    // A plain remember: the open flag belongs to this call site and resets when the row leaves
    // composition or the activity is recreated.
    var open by remember { mutableStateOf(false) }
    // The pill looks up the label with getOrNull, so an out-of-range index shows a dash. For
    // example, -1 or 3 with three options shows "—".
    GroupedRow(
        title = title,
        subtitle = subtitle,
        icon = icon,
        iconColor = iconColor,
        enabled = enabled,
        onClick = { open = true },
        trailing = {
            SettingsValuePill(text = options.getOrNull(selectedIndex) ?: "—")
        },
    )
    // The dialog is composed only while open is true, so closing it disposes its content.
    if (open) {
        SettingsDialog(
            title = title,
            description = subtitle,
            onDismiss = { open = false },
        ) {
            // A pick calls onSelect and then closes the dialog. No confirm label is passed, so
            // tapping an option is the only way to commit. Tapping outside closes the dialog
            // without calling onSelect.
            SettingsChoiceList(options, selectedIndex) { onSelect(it); open = false }
        }
    }
}

/** A [GroupedRow] that shows a current value and opens a dialog for editing it. */
@Composable
fun GroupedDialogRow(
    title: String,
    value: String,
    subtitle: String? = null,
    @DrawableRes icon: Int? = null,
    iconColor: Color = Style.Color.primary,
    enabled: Boolean = true,
    dialog: @Composable ColumnScope.() -> Unit,
) {
    // Same local open-flag pattern as GroupedChoiceRow. The value shown in the pill is whatever
    // the caller passes, so edits made in the dialog appear only after the caller updates it.
    var open by remember { mutableStateOf(false) }
    GroupedRow(
        title = title,
        subtitle = subtitle,
        icon = icon,
        iconColor = iconColor,
        enabled = enabled,
        onClick = { open = true },
        trailing = { SettingsValuePill(text = value) },
    )
    if (open) {
        // The OK button runs the same onDismiss as tapping outside or pressing back. The dialog
        // content must therefore apply its changes itself as the user edits, because nothing here
        // tells confirm apart from cancel.
        SettingsDialog(
            title = title,
            description = subtitle,
            onDismiss = { open = false },
            confirmLabel = stringResource(android.R.string.ok),
            content = dialog,
        )
    }
}

/** A [GroupedRow] that simply runs [onClick] — for actions, navigation, danger rows. */
@Composable
fun GroupedActionRow(
    title: String,
    onClick: () -> Unit,
    subtitle: String? = null,
    @DrawableRes icon: Int? = null,
    iconColor: Color = Style.Color.primary,
    enabled: Boolean = true,
    label: String? = null,
) {
    // The whole row is the action; the trailing element is decoration only.
    GroupedRow(
        title = title,
        subtitle = subtitle,
        icon = icon,
        iconColor = iconColor,
        enabled = enabled,
        onClick = onClick,
        trailing = {
            if (label != null) {
                // With selectable = false the pill drops its arrow and uses even 10dp end padding,
                // so a status label does not look like a picker.
                SettingsValuePill(text = label, selectable = false)
            } else {
                // With no label, a chevron marks the row as navigating or acting.
                Icon(
                    painter = rememberVectorPainter(Icons.Filled.KeyboardArrowRight),
                    contentDescription = null,
                    tint = Style.Color.textColor3,
                )
            }
        },
    )
}

/** A padded block of arbitrary content on the row background, for use inside a [GroupedCard]. */
@Composable
fun GroupedBlock(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier sits after the background and before the 12dp padding. Caller padding
    // therefore lands inside the row fill, and caller clicks cover the padded area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Style.Color.background2)
            .then(modifier)
            .padding(12.dp),
        content = content,
    )
}

/**
 * The popup used by dialog-based settings — a rounded background2 sheet
 * centered on screen, dismissed by tapping outside. [confirmLabel] renders a
 * primary-colored action button aligned to the end that also dismisses; leave
 * it null for pure pick flows.
 */
@Composable
fun SettingsDialog(
    title: String,
    description: String? = null,
    onDismiss: () -> Unit,
    confirmLabel: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // usePlatformDefaultWidth = false lets the dialog window span the screen, so the Box below can
    // serve as a full-size backdrop.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The backdrop fills the window and calls onDismiss on tap, with no ripple. The dialog's
        // own onDismissRequest also covers back presses.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Outer padding 24dp, width capped at 400dp, then fill. On a 360dp screen the sheet is
            // 360 − 48 = 312dp wide. On a 600dp screen it stops at 400dp and the Box centres it.
            // The 20dp inner padding comes after the tap-swallowing clickable, so taps on the
            // padding do not dismiss either.
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .widthIn(max = 400.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Style.Color.background2)
                    // Swallows taps so they don't reach the dismissing backdrop.
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    )
                    .padding(20.dp),
            ) {
                Text(
                    text = title,
                    color = Style.Color.textColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                if (description != null) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = description,
                        color = Style.Color.textColor3,
                        fontSize = 13.sp,
                    )
                }
                // A fixed 16dp gap before the content, whether or not a description is shown.
                Spacer(modifier = Modifier.height(16.dp))
                content()
                // The confirm text is clickable only through its own modifier, and align(End)
                // pushes it to the trailing edge of the sheet column.
                if (confirmLabel != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = confirmLabel,
                        color = Style.Color.primary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .align(Alignment.End)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(onClick = onDismiss)
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    )
                }
            }
        }
    }
}

/**
 * The selectable option list shown inside single-choice setting dialogs —
 * the selected row is highlighted with the primary tint, and the scroller
 * opens with the selection pre-scrolled into view.
 */
@Composable
fun SettingsChoiceList(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    // The list opens with the selection two rows below the top, so the options just above it stay
    // visible. selectedIndex 7 starts at item 5, and index 1 gives max(−1, 0) = 0. This is only
    // the initial position: the state is not keyed on selectedIndex, so later changes to it do not
    // rescroll.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = (selectedIndex - 2).coerceAtLeast(0),
    )
    // The 440dp height cap makes long option lists scroll inside the dialog instead of growing the
    // sheet past the screen.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 440.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Style.Color.background4),
        state = listState,
    ) {
        // Items have no explicit keys, so identity is by position, and a match with selectedIndex
        // is by position as well.
        itemsIndexed(options) { index, option ->
            val selected = index == selectedIndex
            // The selected row is marked three ways: a primary tint at 0.15 alpha, bold primary
            // text, and a check icon.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(index) }
                    .background(
                        if (selected) Style.Color.primary.copy(alpha = 0.15f) else Color.Transparent,
                    )
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = option,
                    modifier = Modifier.weight(1f),
                    color = if (selected) Style.Color.primary else Style.Color.textColor,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                )
                // The text's weight(1f) keeps the check pinned to the end of the row, and other
                // rows leave that space empty.
                if (selected) {
                    Icon(
                        painter = rememberVectorPainter(Icons.Filled.Check),
                        contentDescription = null,
                        tint = Style.Color.primary,
                    )
                }
            }
        }
    }
}

/**
 * A slider inside a settings dialog: a large label above the track, with
 * optional dim end-point labels flanking it.
 */
@Composable
fun SettingsDialogSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    label: String,
    steps: Int = 0,
    startLabel: String? = null,
    endLabel: String? = null,
    enabled: Boolean = true,
    onValueChangeFinished: (() -> Unit)? = null,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The caller formats label, so it must update it alongside value for the big readout to
        // follow the thumb.
        Text(
            text = label,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = Style.Color.primary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (startLabel != null) {
                Text(text = startLabel, color = Style.Color.textColor4, fontSize = 11.sp)
            }
            // The slider takes whatever width the optional end labels leave. Both tick colours are
            // transparent, so a discrete slider hides its stops but still snaps to them. steps
            // counts the stops between the ends; for example, range 0..10 with steps = 9 snaps to
            // whole numbers.
            Slider(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                enabled = enabled,
                valueRange = valueRange,
                steps = steps,
                onValueChangeFinished = onValueChangeFinished,
                colors = SliderDefaults.colors(
                    thumbColor = Style.Color.primary,
                    activeTrackColor = Style.Color.primary,
                    activeTickColor = Color.Transparent,
                    inactiveTrackColor = Style.Color.background3,
                    inactiveTickColor = Color.Transparent,
                ),
            )
            if (endLabel != null) {
                Text(text = endLabel, color = Style.Color.textColor4, fontSize = 11.sp)
            }
        }
    }
}

/**
 * A compact value stepper (− value +) for setting popups — two square keys
 * flanking the current value, inside one rounded capsule.
 */
@Composable
fun SettingsDialogStepper(
    value: String,
    canDecrease: Boolean,
    canIncrease: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
    enabled: Boolean = true,
) {
    // The capsule is 44dp tall, matching the key size, so each key fills the full height. The
    // value text has a fixed 64dp width, so the capsule does not change size as the value changes.
    Row(
        modifier = Modifier
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Style.Color.background4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A key is live only when the stepper is enabled and the caller allows that direction.
        // Clamping at the bounds is done entirely through canDecrease and canIncrease.
        StepperKey("−", enabled && canDecrease, onDecrease)
        Text(
            text = value,
            modifier = Modifier.width(64.dp),
            color = if (enabled) Style.Color.textColor else Style.Color.textColor4,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        StepperKey("+", enabled && canIncrease, onIncrease)
    }
}

/**
 * Draws one stepper key. An enabled key is a filled primary square with darkTextColor text. A
 * disabled key is transparent with dim text, and its clickable is turned off, so taps do nothing.
 */
@Composable
private fun StepperKey(label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (enabled) Style.Color.primary else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (enabled) Style.Color.darkTextColor else Style.Color.textColor4,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** The themed switch for settings toggles. */
@Composable
fun SettingsSwitch(
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Only the checked thumb and track colours are overridden; unchecked and disabled states use
    // the Material3 defaults.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Style.Color.background,
            checkedTrackColor = Style.Color.primary,
        ),
    )
}

/** The rounded value capsule used as the trailing element of select/dialog rows. */
@Composable
fun SettingsValuePill(text: String, selectable: Boolean = true) {
    // The pill is capped at 160dp wide. Its end padding is 4dp when the arrow icon follows, since
    // the icon supplies its own visual margin, and 10dp otherwise to match the start.
    Row(
        modifier = Modifier
            .widthIn(max = 160.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Style.Color.background4)
            .padding(start = 10.dp, top = 6.dp, end = if (selectable) 4.dp else 10.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f, fill = false) lets the text shrink to leave room for the arrow without
        // stretching short values. Text past the cap is cut to one line with an ellipsis.
        Text(
            text = text,
            modifier = Modifier.weight(1f, fill = false),
            color = Style.Color.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (selectable) {
            Icon(
                painter = rememberVectorPainter(Icons.Filled.KeyboardArrowRight),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Style.Color.textColor3,
            )
        }
    }
}

/** A circular tinted bubble holding an icon at half its size. */
@Composable
fun SettingsIconBubble(@DrawableRes icon: Int, tint: Color, size: Dp) {
    // The bubble is the tint at 0.15 alpha, clipped to a circle, with the icon centred inside at
    // full tint.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the bubble: 36dp gives 18dp and 28dp gives 14dp. painterResource loads
        // the drawable id passed in.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(size * 0.5f),
            tint = tint,
        )
    }
}
