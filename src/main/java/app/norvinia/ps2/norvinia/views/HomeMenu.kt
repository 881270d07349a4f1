/*
 * Shows a full-height modal bottom sheet of menu rows grouped into three cards: account, sharing
 * and links, and help. Every row sends its click through the local choose helper. That helper runs
 * the row's action first (starting an activity, sharing text, opening a URL or showing the support
 * dialog) and then animates the sheet closed before calling onDismiss. The caller owns visibility:
 * nothing is composed while visible is false, and the sheet reports that it should close only
 * through onDismiss. Rows in the same card share one icon color taken from SettingsPalette.
 */
package app.norvinia.ps2.norvinia.views

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.MainActivityNorvinia
import app.norvinia.ps2.norvinia.PolicyPrivacyActivity
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.Utils
import app.norvinia.ps2.norvinia.removeAdsV2.SubscriptionActivity
import app.norvinia.ps2.settings.views.GroupedActionRow
import app.norvinia.ps2.settings.views.GroupedCard
import app.norvinia.ps2.settings.views.SettingsPalette
import app.norvinia.ps2.user.UserActivity

import kotlinx.coroutines.launch

/**
 * One store listing link is used both in the share message and by the rate row, so both always
 * point at the same listing.
 */
private const val PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=app.norvinia.ps2"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeMenu(
    visible: Boolean,
    onDismiss: () -> Unit,
) {
    // Returning early drops the remembered sheet state and scope while hidden, so each time
    // visible turns true the sheet starts again from a fresh state.
    if (!visible) return
    val context = LocalContext.current
    // With skipPartiallyExpanded set, the sheet opens straight to full height and hide() goes
    // directly to hidden, with no half-open stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This scope is tied to the sheet's composition; choose uses it to run the suspending hide
    // animation.
    val scope = rememberCoroutineScope()

    // Runs the action, then hides the sheet and dismisses once it is gone
    fun choose(action: () -> Unit) {
        // The action runs before the hide starts, so the launch or dialog still happens even if
        // the animation is later cancelled.
        action()
        scope.launch {
            state.hide()
        }.invokeOnCompletion {
            // invokeOnCompletion also fires when the hide coroutine is cancelled; checking
            // isVisible means onDismiss is called only once the sheet has really reached hidden.
            if (!state.isVisible) onDismiss()
        }
    }

    // Swiping down or tapping outside calls onDismiss directly and runs no action. The empty
    // dragHandle lambda removes the default handle bar.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        containerColor = Style.Color.background,
        dragHandle = {},
    ) {
        // Scrolling keeps all rows reachable when the sheet is taller than the screen. There is no
        // top padding, so the first card starts at the sheet's top edge.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each card reads its icon color once and passes it to all of its rows.
            val account = SettingsPalette.speed
            GroupedCard {
                GroupedActionRow(
                    title = stringResource(R.string.be_premium),
                    onClick = {
                        choose {
                            context.startActivity(
                                Intent(context, SubscriptionActivity::class.java),
                            )
                        }
                    },
                    icon = R.drawable.ic_crown,
                    iconColor = account,
                )
                GroupedActionRow(
                    title = stringResource(R.string.menu_profile),
                    onClick = {
                        choose {
                            // The profile screen is started through UserActivity.start rather than
                            // an Intent built here.
                            UserActivity.start(context)
                        }
                    },
                    icon = R.drawable.ic_ranking,
                    iconColor = account,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            val community = SettingsPalette.screen
            GroupedCard {
                GroupedActionRow(
                    title = stringResource(R.string.share),
                    onClick = {
                        choose {
                            // The message is a localized sentence, then a space, then the store
                            // link, so the link text is the same in every language.
                            val message = context.getString(R.string.play_any_psx_game_here) +
                                " $PLAY_STORE_LINK"
                            // Strings are read with context.getString here because this runs in a
                            // click callback, outside composition, where stringResource cannot be
                            // called.
                            val chooserTitle = context.getString(R.string.share_app_link)
                            Utils.shareText(context, message, chooserTitle)
                        }
                    },
                    icon = R.drawable.share_icon,
                    iconColor = community,
                )
                GroupedActionRow(
                    title = stringResource(R.string.our_instagram),
                    onClick = {
                        choose {
                            // External pages are opened through Utils.openUrl with the sheet's
                            // context.
                            Utils.openUrl(context, "https://photos.example/studio_channel/")
                        }
                    },
                    icon = R.drawable.instagram_icon,
                    iconColor = community,
                )
                GroupedActionRow(
                    title = stringResource(R.string.our_yt_channel),
                    onClick = {
                        choose {
                            Utils.openUrl(context, "https://videos.example/@studio_channel")
                        }
                    },
                    icon = R.drawable.youtube_icon,
                    iconColor = community,
                )
                GroupedActionRow(
                    title = stringResource(R.string.rate_app),
                    onClick = {
                        choose {
                            // The rate row opens the same listing link that the share message
                            // carries.
                            Utils.openUrl(context, PLAY_STORE_LINK)
                        }
                    },
                    icon = R.drawable.star_icon,
                    iconColor = community,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            val help = SettingsPalette.system
            GroupedCard {
                GroupedActionRow(
                    title = stringResource(R.string.contact),
                    onClick = {
                        choose {
                            // The dialog is driven by a manager held on MainActivityNorvinia, not by
                            // this sheet, so it stays shown after the sheet is dismissed.
                            MainActivityNorvinia.supportDialogManager.setVisibility(true)
                        }
                    },
                    icon = R.drawable.message_icon,
                    iconColor = help,
                )
                GroupedActionRow(
                    title = stringResource(R.string.privacy_policy),
                    onClick = {
                        choose {
                            // The policy screen is started from the sheet's context with no
                            // extras.
                            context.startActivity(
                                Intent(context, PolicyPrivacyActivity::class.java),
                            )
                        }
                    },
                    icon = R.drawable.shield_icon,
                    iconColor = help,
                )
            }
        }
    }
}
