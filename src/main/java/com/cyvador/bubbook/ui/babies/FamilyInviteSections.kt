/*
 * Renders the family-members page for one baby as a single vertically scrolling column.
 * MembersBody receives all data and callbacks from its caller and holds no state of its own. It
 * splits the member list into one owner row and a list of family rows. Depending on who is
 * viewing, it also shows pending join requests, a login prompt or the invite area, and a leave
 * action. FamilyInviteSection chooses between the owner's link-management layout and the
 * email-plus-invite-button layout, and both layouts use RenderInviteLinkBlock to show the link
 * with its share and copy buttons. Every row and action gets a test tag built from the request id
 * or user id.
 */
package com.cyvador.bubbook.ui.babies

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyMemberEntity
import com.cyvador.bubbook.data.sync.BabyJoinRequestDto
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PaperLineIcon
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.LucideIcons
import com.cyvador.bubbook.ui.theme.LocalAppPalette

@Composable
private fun MembersLoginPromptSection(
    loginRequired: Boolean,
    onLogin: () -> Unit,
) {
    // The message depends on loginRequired, but both variants lead to the same login button.
    val palette = LocalAppPalette.current
    Text(
        stringResource(if (loginRequired) R.string.members_login_required else R.string.common_not_signed_in),
        color = palette.ink3,
        fontSize = 13.sp,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
    )
    // The button runs onLogin directly and spans the full width.
    PrimaryAction(
        label = stringResource(R.string.join_login_action),
        leading = { AppLogInIcon(size = 16.dp) },
        onClick = onLogin,
        modifier = Modifier.fillMaxWidth(),
        testTag = "action_login",
    )
}

/**
 * This function is public, unlike its helpers, so it can be composed outside MembersBody. It
 * always starts with the invite label.
 */
@Composable
fun FamilyInviteSection(
    isOwner: Boolean,
    canInvite: Boolean,
    inviteEnabled: Boolean,
    inviteEmail: String,
    inviteLink: String?,
    onInvite: () -> Unit,
    onCopyInvite: () -> Unit,
    onShareInvite: () -> Unit,
    onResetInvite: () -> Unit,
) {
    val palette = LocalAppPalette.current
    TapeLabel(stringResource(R.string.babies_invite_family), tilt = 0f, tone = TapeTone.Banana, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
    // When canInvite is true, the link block comes first. Only an owner also gets the reset
    // explanation and the reset button below it.
    if (canInvite) {
        RenderInviteLinkBlock(
            inviteLink = inviteLink,
            onCopyInvite = onCopyInvite,
            onShareInvite = onShareInvite,
        )
        if (isOwner) {
            Text(
                stringResource(R.string.baby_reset_code_confirm),
                color = palette.ink3,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(8.dp))
            // The refresh icon and a 4dp spacer together fill the leading slot, which keeps a gap
            // before the label.
            OutlineAction("重置邀请链接", onResetInvite, Modifier.fillMaxWidth(), leading = { AppRefreshIcon(tint = palette.go); Spacer(Modifier.width(4.dp)) }, testTag = "action_invite_reset")
        }
    } else {
        // When canInvite is false, the layout shows the invite email and an explanation above an
        // invite button. The link block comes last.
        Text(inviteEmail, color = palette.ink3, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp, bottom = 6.dp))
        Text(
            stringResource(R.string.copy_only_the_owner_can_invite_family),
            color = palette.ink3,
            fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // The button's enabled state depends only on inviteEnabled, independent of isOwner.
        PrimaryAction(
            label = stringResource(R.string.babies_invite_family),
            leading = { AppUserPlusIcon(size = 16.dp) },
            onClick = onInvite,
            modifier = Modifier.fillMaxWidth(),
            enabled = inviteEnabled,
            testTag = "action_invite_member",
        )
        RenderInviteLinkBlock(
            inviteLink = inviteLink,
            onCopyInvite = onCopyInvite,
            onShareInvite = onShareInvite,
        )
    }
}

/**
 * With a null link it shows a waiting message and no buttons, so copy and share cannot fire before
 * a link exists.
 */
@Composable
private fun RenderInviteLinkBlock(
    inviteLink: String?,
    onCopyInvite: () -> Unit,
    onShareInvite: () -> Unit,
) {
    val palette = LocalAppPalette.current
    when {
        inviteLink != null -> {
            // Long links are cut to two lines with an ellipsis. The full value is still what the
            // share and copy callbacks work with.
            Text(
                inviteLink,
                color = palette.ink3,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
            )
            // Giving both buttons weight 1 splits the row width evenly between them, with an 8dp
            // gap.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlineAction("分享链接", onShareInvite, Modifier.weight(1f), testTag = "action_invite_share")
                OutlineAction("复制链接", onCopyInvite, Modifier.weight(1f), testTag = "action_invite_copy")
            }
        }
        else -> Text(
            stringResource(R.string.copy_wait_a_moment_if_the_invite_link_is_not_ready),
            color = palette.ink3,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(vertical = 8.dp),
        )
    }
}
