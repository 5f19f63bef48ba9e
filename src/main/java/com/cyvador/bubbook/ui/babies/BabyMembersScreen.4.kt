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
import com.cyvador.bubbook.ui.theme.localAppPalette

/*
 * Lists the baby's owner and family members, pending join requests, and the login prompt or
 * invite actions.
 */
@Composable
internal fun MembersBody(
    babyName: String?,
    members: List<BabyMemberEntity>,
    emailsByUserId: Map<String, String>,
    currentUserId: String?,
    isOwner: Boolean,
    canInvite: Boolean,
    errorMessage: String?,
    onBack: () -> Unit,
    onEditRelation: (BabyMemberEntity) -> Unit,
    onKick: (BabyMemberEntity) -> Unit,
    onLeave: () -> Unit,
    showNoMembersHint: Boolean = true,
    joinRequests: List<BabyJoinRequestDto> = emptyList(),
    busyRequestId: String? = null,
    onApproveRequest: (BabyJoinRequestDto) -> Unit = {},
    onRejectRequest: (BabyJoinRequestDto) -> Unit = {},
    inviteEmail: String = "",
    inviteEnabled: Boolean = false,
    loginRequired: Boolean = false,
    inviteLink: String? = null,
    onLogin: () -> Unit = {},
    onInvite: () -> Unit = {},
    onCopyInvite: () -> Unit = {},
    onShareInvite: () -> Unit = {},
    onResetInvite: () -> Unit = {},
) {
    // Only the first member whose role is "owner" becomes the owner row. The family list drops
    // every "owner" entry, so any further owners appear in neither section.
    val palette = localAppPalette.current
    val owner = members.firstOrNull { it.role == "owner" }
    val familyMembers = members.filter { it.role != "owner" }

    // The bottom padding comes after verticalScroll, so it is added at the end of the scrolled
    // content and not outside the scroll area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg)
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
    ) {
        // The baby name is the subtitle, so when babyName is null the bar shows only the title.
        PageBar(stringResource(R.string.baby_family_together), PageNav.Back, onBack = onBack, testTag = "action_back", sub = babyName)

        // A non-null error is shown above everything else, and it also hides the "no members yet"
        // hint further down.
        if (errorMessage != null) {
            Text(errorMessage, color = palette.danger, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
        }

        // Join requests are listed only to the owner. Other viewers never see them, even when the
        // list is not empty.
        if (isOwner && joinRequests.isNotEmpty()) {
            TapeLabel(stringResource(R.string.members_section_pending), tone = TapeTone.Blush, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
            for (req in joinRequests) {
                // Only the request whose id matches busyRequestId has its buttons disabled, so the
                // other rows can still be approved or rejected while one is in flight. A null
                // busyRequestId leaves every row enabled.
                val busy = busyRequestId == req.id
                PaperRow(
                    title = req.relation,
                    testTag = "row_join_request_${req.id}",
                    sub = req.email,
                    lead = { PaperLineIcon(LucideIcons.UserRound, localAppPalette.current.ink) },
                    trail = {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // The click lambda is remembered with the callback and the request as
                            // keys, so recomposition reuses the same instance until either key
                            // changes.
                            TextAction(
                                stringResource(R.string.members_request_approve),
                                onClick = remember(onApproveRequest, req) { { onApproveRequest(req) } },
                                testTag = "action_request_approve_${req.id}",
                                tone = TextTone.Go,
                                enabled = !busy,
                            )
                            TextAction(
                                stringResource(R.string.members_request_reject),
                                onClick = remember(onRejectRequest, req) { { onRejectRequest(req) } },
                                testTag = "action_request_reject_${req.id}",
                                tone = TextTone.Danger,
                                enabled = !busy,
                            )
                        }
                    },
                )
            }
        }

        // 邀请：未登录且需要登录或不是所有者时显示登录引导，否则显示邀请区。
        if (babyName != null) {
            // Examples: a signed-out owner with loginRequired false gets the invite section, while
            // a signed-out non-owner always gets the login prompt. Nothing in this block is shown
            // until babyName is known.
            if (currentUserId == null && (loginRequired || !isOwner)) {
                MembersLoginPromptSection(
                    loginRequired = loginRequired,
                    onLogin = onLogin,
                )
            } else {
                FamilyInviteSection(
                    isOwner = isOwner,
                    canInvite = canInvite,
                    inviteEnabled = inviteEnabled,
                    inviteEmail = inviteEmail,
                    inviteLink = inviteLink,
                    onInvite = onInvite,
                    onCopyInvite = onCopyInvite,
                    onShareInvite = onShareInvite,
                    onResetInvite = onResetInvite,
                )
            }
        }

        if (owner != null) {
            TapeLabel(stringResource(R.string.members_section_owner), tone = TapeTone.Indigo, modifier = Modifier.padding(top = 18.dp, bottom = 4.dp))
            val isMe = owner.userId == currentUserId
            // Composition throws if emailsByUserId has no entry for the owner, so the caller must
            // load every member's email before passing the members in.
            val memberEmail = emailsByUserId[owner.userId] ?: error("成员邮箱未加载")
            val role = stringResource(R.string.babies_role_owner)
            // The "unset" placeholder appears only on the viewer's own row. On anyone else's row a
            // missing relation leaves just the role in the subtitle.
            val relation = owner.relation ?: if (isMe) stringResource(R.string.relation_unset) else null
            val youSuffix = if (isMe) stringResource(R.string.babies_members_me) else ""
            // For example, with role "Owner" and relation "Mom" the subtitle reads "Owner · Mom".
            // The row is clickable only for the viewer, so people can edit only their own
            // relation.
            PaperRow(
                title = memberEmail + youSuffix,
                testTag = "row_member_${owner.userId}",
                sub = if (relation != null) "$role · $relation" else role,
                lead = { PaperLineIcon(LucideIcons.UserRound, palette.ink) },
                badge = { PaperLineIcon(LucideIcons.UserRound, localAppPalette.current.ink3) },
                muted = false,
                onClick = if (isMe) remember(onEditRelation, owner) { { onEditRelation(owner) } } else null,
            )
        }

        // This section appears whenever any member exists. If the owner is the only member, it
        // shows the "no other family" text in place of rows.
        if (members.isNotEmpty()) {
            TapeLabel(stringResource(R.string.members_section_family), tone = TapeTone.Sage, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
            if (familyMembers.isEmpty()) {
                Text(
                    stringResource(R.string.members_no_other_family),
                    color = palette.ink3,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            } else {
                for (member in familyMembers) {
                    val isMe = member.userId == currentUserId
                    val role = stringResource(R.string.babies_role_member)
                    // As with the owner row, a missing email for any family member throws during
                    // composition.
                    val memberEmail = emailsByUserId[member.userId] ?: error("成员邮箱未加载")
                    val relation = member.relation ?: if (isMe) stringResource(R.string.relation_unset) else null
                    val youSuffix = if (isMe) stringResource(R.string.babies_members_me) else ""
                    // A guest row is another person seen by a non-owner. It is drawn muted with a
                    // lighter icon.
                    val guest = !isOwner && !isMe
                    PaperRow(
                        title = memberEmail + youSuffix,
                        testTag = "row_member_${member.userId}",
                        sub = if (relation != null) "$role · $relation" else role,
                        lead = { PaperLineIcon(LucideIcons.UserRound, if (guest) palette.ink3 else palette.ink) },
                        muted = guest,
                        trail = if (isOwner && !isMe) {
                            {
                                // The kick action is attached only when the viewer is the owner
                                // and the row is someone else, so the owner can never kick
                                // themselves.
                                TextAction(
                                    stringResource(R.string.babies_kick),
                                    onClick = remember(onKick, member) { { onKick(member) } },
                                    testTag = "action_member_kick_${member.userId}",
                                )
                            }
                        } else {
                            // A null trail leaves the row without a trailing slot.
                            null
                        },
                        onClick = if (isMe) remember(onEditRelation, member) { { onEditRelation(member) } } else null,
                    )
                }
            }
        }

        // All four conditions must hold. A signed-out viewer or an error message suppresses the
        // hint even when the list is empty.
        if (showNoMembersHint && currentUserId != null && members.isEmpty() && errorMessage == null) {
            Text(
                stringResource(R.string.copy_no_members_yet),
                color = palette.ink3,
                modifier = Modifier.padding(vertical = 20.dp),
            )
        }

        // Only a signed-in non-owner gets the explanation and the leave action. onLeave is passed
        // straight through with no row-specific argument.
        if (!isOwner && currentUserId != null) {
            Text(
                stringResource(R.string.copy_you_re_a_member_you_can_log_but_can_t_de),
                color = palette.ink3,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 18.dp),
            )
            TextAction(
                stringResource(R.string.babies_leave_this),
                onClick = onLeave,
                testTag = "action_member_leave",
                tone = TextTone.Danger,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 16.dp),
            )
        }

    }
}

@Composable
private fun MembersLoginPromptSection(
    loginRequired: Boolean,
    onLogin: () -> Unit,
) {
    // The message depends on loginRequired, but both variants lead to the same login button.
    val palette = localAppPalette.current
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
    val palette = localAppPalette.current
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
    val palette = localAppPalette.current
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
