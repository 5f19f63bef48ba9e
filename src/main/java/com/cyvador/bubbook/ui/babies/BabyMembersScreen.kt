/*
 * Shows the members of one baby and lets the owner manage them. A load coroutine pulls and merges
 * sync state, then fills the baby name, owner flag, members, emails and pending join requests from
 * the repositories. User actions (review, kick, leave, reset code, set relation) run on the
 * composable's coroutine scope, write any failure message into error, and mostly end with reload
 * to refresh the lists. Each dialog shows while its nullable or boolean state is set and hides
 * when that state is cleared. The share code comes from a separate flow keyed by the active user
 * id, and the QR dialog closes whenever inviting stops being allowed.
 */
package com.cyvador.bubbook.ui.babies

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.auth.SessionExpiryNotice
import com.cyvador.bubbook.data.auth.SessionState
import com.cyvador.bubbook.data.babies.BabyMemberEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.membership.MembershipAccess
import com.cyvador.bubbook.data.sync.BabyJoinRequestDto
import com.cyvador.bubbook.data.sync.SyncRepository
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.settings.ShareBlockedDialog
import com.cyvador.bubbook.ui.settings.rememberBabyOnMemberPlan
import com.cyvador.bubbook.ui.settings.rememberIsMember
import kotlinx.coroutines.launch
import java.util.UUID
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.components.AppMemberBadge
import com.cyvador.bubbook.ui.components.sketch.CodeBoxes
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PaperLineIcon
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons

// Entry point of the baby members screen: sets up its state, repositories and
// effects, and lays out the members body with its dialogs.
@Composable
fun BabyMembersScreen(navController: NavHostController, babyId: String) {
    val context = LocalContext.current
    val syncRepository = remember(context) { SyncRepository(context) }
    val babyRepo = remember(context) { BabyRepository(context) }
    val authRepository = remember { AuthRepository() }
    // UUID.fromString throws IllegalArgumentException if babyId is not a UUID string; remembering
    // it per babyId parses it once per baby.
    val id = remember(babyId) { UUID.fromString(babyId) }
    var members by remember { mutableStateOf<List<BabyMemberEntity>>(emptyList()) }
    var emailsByUserId by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var pendingRequests by remember { mutableStateOf<List<BabyJoinRequestDto>>(emptyList()) }
    var isOwner by remember { mutableStateOf(false) }
    var currentUserId by remember { mutableStateOf<String?>(null) }
    var sessionExpired by remember { mutableStateOf(SessionExpiryNotice.isExpired(context)) }
    val sessionStatus by authRepository.sessionStatus.collectAsStateWithLifecycle()
    var error by remember { mutableStateOf<String?>(null) }
    var babyName by remember { mutableStateOf<String?>(null) }
    var shareCode by remember { mutableStateOf("") }
    // Both this and loadedUserId are keyed by babyId, so opening another baby resets them to not
    // loaded and no user.
    var membersLoaded by remember(babyId) { mutableStateOf(false) }
    var copiedCode by remember { mutableStateOf<String?>(null) }
    var loadedUserId by remember(babyId) { mutableStateOf<String?>(null) }
    val storedUserId by BabyDataStore.currentUserIdFlow(context)
        .collectAsStateWithLifecycle(initialValue = null)
    val isMember = rememberIsMember()
    val babyOnMemberPlan = rememberBabyOnMemberPlan(id)
    // Recomputed on every recomposition from isOwner and the two membership flags; it drives the
    // QR guard below and the effect that closes the QR dialog.
    val canInvite = MembershipAccess.canInviteToBaby(isOwner, isMember, babyOnMemberPlan)
    var memberToKick by remember { mutableStateOf<BabyMemberEntity?>(null) }
    var requestToReject by remember { mutableStateOf<BabyJoinRequestDto?>(null) }
    var reviewingRequestId by remember { mutableStateOf<String?>(null) }
    var showLeaveConfirm by remember { mutableStateOf(false) }
    var showResetConfirm by remember { mutableStateOf(false) }
    var showQr by remember { mutableStateOf(false) }
    var showShareBlocked by remember { mutableStateOf(false) }
    var relationDraft by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Two stages, as in the members screen's second form: the local baby and owner flag first,
    // then (signed in only) members, emails and, for owners, join requests; a failing stage sets
    // the error, and members are assigned only after all remote fetches succeed.
    fun reload() = run {
        scope.launch {
            try {
                loadedUserId = babyRepo.requireCurrentUserId()
                val baby = babyRepo.getBabyById(id) ?: error("宝宝不存在或无权访问")
                isOwner = babyRepo.isOwner(id)
                babyName = baby.nickName
                currentUserId = authRepository.sessionUserIdOrNull()
                sessionExpired = SessionExpiryNotice.isExpired(context)
            } catch (e: Exception) {
                membersLoaded = true
                error = context.parentError("Baby", "加载宝宝失败", e, R.string.copy_couldn_t_load_members)
                return@launch
            }
            if (currentUserId == null) {
                members = emptyList()
                emailsByUserId = emptyMap()
                pendingRequests = emptyList()
                error = null
                membersLoaded = true
                return@launch
            }
            try {
                val memberRows = syncRepository.listMembers(id)
                val memberEmails = syncRepository.listMemberEmails(id)
                    .associate { item ->
                        if (item.email.isBlank()) error("成员邮箱为空")
                        item.userId to item.email
                    }
                if (memberRows.any { memberEmails[it.userId].isNullOrBlank() }) {
                    error("成员邮箱为空")
                }
                val requests = if (isOwner) syncRepository.listBabyJoinRequests(id) else emptyList()
                members = memberRows
                emailsByUserId = memberEmails
                pendingRequests = requests
                error = null
                membersLoaded = true
            } catch (e: Exception) {
                members = emptyList()
                emailsByUserId = emptyMap()
                pendingRequests = emptyList()
                membersLoaded = true
                error = context.parentError("Baby", "加载家人失败", e, R.string.copy_couldn_t_load_members)
            }
        }
    }

    // The copied value is remembered so the body can tell whether the code on screen was the one
    // copied; resetting the code clears it again.
    fun copyCode() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("share_code", shareCode))
        copiedCode = shareCode
    }

    // reviewingRequestId marks which request is in flight and is cleared after success or failure.
    // reload then fetches the updated requests and members.
    fun reviewRequest(request: BabyJoinRequestDto, approve: Boolean) {
        scope.launch {
            reviewingRequestId = request.id
            val failure = runCatching { syncRepository.reviewJoinRequest(id, request, approve) }.exceptionOrNull()
            reviewingRequestId = null
            reload().join()
            failure?.let { error = it.message ?: it::class.java.simpleName }
        }
    }

    // Loading waits until the session has left Initializing, then runs again whenever the session
    // status or babyId changes.
    LaunchedEffect(babyId, sessionStatus) {
        if (sessionStatus !is SessionState.Initializing) {
            reload()
        }
    }
    // Prefer the stored user id; fall back to the one seen by the last load.
    val activeUserId = storedUserId?.takeIf { it.isNotBlank() } ?: loadedUserId
    // A new key cancels the previous collection. While no user id is known, nothing is collected
    // and shareCode keeps its last value.
    LaunchedEffect(babyId, activeUserId) {
        val u = activeUserId ?: return@LaunchedEffect
        babyRepo.observeVisibleShareCode(id, u).collect { code ->
            shareCode = code.orEmpty()
        }
    }
    // Losing invite rights, for example after a membership change, hides an open QR dialog.
    LaunchedEffect(canInvite) {
        if (!canInvite) showQr = false
    }
    // The arguments are positional, so their order must match MembersBody's parameter list.
    MembersBody(
        babyName,
        members,
        emailsByUserId,
        currentUserId,
        isOwner,
        isMember,
        error,
        { navController.popBackStack() },
        { relationDraft = it },
        { memberToKick = it },
        { showLeaveConfirm = true },
        membersLoaded,
        pendingRequests,
        reviewingRequestId,
        { reviewRequest(it, true) },
        { requestToReject = it },
        shareCode,
        babyOnMemberPlan,
        sessionExpired,
        copiedCode,
        { navController.navigate("auth") },
        { showShareBlocked = true },
        { copyCode() },
        { showQr = true },
        { showResetConfirm = true },
    )
    if (showShareBlocked) {
        // The first callback closes the dialog and opens the membership route; the second only
        // closes it.
        ShareBlockedDialog(
            {
                showShareBlocked = false
                navController.navigate("membership")
            },
            { showShareBlocked = false },
        )
    }
    // All three conditions must hold, so a blank share code shows nothing even while showQr is
    // true.
    if (showQr && canInvite && shareCode.isNotBlank()) {
        // requireNotNull throws IllegalArgumentException with this message if the baby name has
        // not been loaded.
        val name = requireNotNull(babyName) { "宝宝未加载就打开了二维码" }
        BabyShareQrDialog(
            name,
            shareCode,
            {
                // Copying from the QR dialog also closes it.
                copyCode()
                showQr = false
            },
            { showQr = false },
        )
    }
    if (showResetConfirm) {
        AppConfirmDialog(
            title = stringResource(R.string.copy_reset),
            message = stringResource(R.string.baby_reset_code_confirm),
            confirmText = stringResource(R.string.copy_reset),
            confirmIsDanger = true,
            onDismiss = { showResetConfirm = false },
            onConfirm = {
                showResetConfirm = false
                scope.launch {
                    // On success the new code replaces shareCode and the copied marker is cleared.
                    // On failure the old code stays and only error changes.
                    runCatching { babyRepo.resetShareCode(id) }
                        .onSuccess {
                            shareCode = it
                            copiedCode = null
                        }
                        .onFailure { error = it.message ?: it::class.java.simpleName }
                }
            },
        )
    }
    relationDraft?.let { draft ->
        BabyRelationDialog(draft, { relationDraft = null }) { relation ->
            babyRepo.setMyRelation(id, relation)
            relationDraft = null
            reload()
        }
    }
    // Rejecting goes through this confirmation, while approving is sent straight from the body
    // with approve set to true.
    requestToReject?.let { requestRow ->
        AppConfirmDialog(
            title = stringResource(R.string.members_request_reject_title),
            message = stringResource(R.string.members_request_reject_body, requestRow.relation, requestRow.email),
            confirmText = stringResource(R.string.members_request_reject),
            confirmIsDanger = true,
            onDismiss = { requestToReject = null },
            onConfirm = {
                requestToReject = null
                reviewRequest(requestRow, false)
            },
        )
    }
    memberToKick?.let { member ->
        val email = checkNotNull(emailsByUserId[member.userId]) { "成员邮箱未加载" }
        AppConfirmDialog(
            title = stringResource(R.string.copy_remove_member),
            message = stringResource(R.string.babies_kick_named, email),
            confirmText = stringResource(R.string.action_remove),
            confirmIsDanger = true,
            onDismiss = { memberToKick = null },
            onConfirm = {
                memberToKick = null
                scope.launch {
                    // reload runs after both success and failure, so the list reflects the server
                    // either way.
                    val failure = runCatching { syncRepository.kickMember(id, member.userId) }.exceptionOrNull()
                    reload().join()
                    failure?.let { error = it.message ?: it::class.java.simpleName }
                }
            },
        )
    }
    if (showLeaveConfirm) {
        val title = stringResource(R.string.babies_leave)
        val name = requireNotNull(babyName) { "宝宝未加载就点了退出" }
        AppConfirmDialog(
            title = title,
            message = stringResource(R.string.babies_leave_named, name),
            confirmText = stringResource(R.string.action_exit),
            confirmIsDanger = true,
            onDismiss = { showLeaveConfirm = false },
            onConfirm = {
                showLeaveConfirm = false
                scope.launch {
                    // The screen is popped only when leaving succeeds; on failure it stays open
                    // and shows the error.
                    runCatching { syncRepository.leaveBaby(id) }
                        .onSuccess { navController.popBackStack() }
                        .onFailure { error = it.message ?: it::class.java.simpleName }
                }
            },
        )
    }
}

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
    isMember: Boolean,
    errorMessage: String?,
    onBack: () -> Unit,
    onEditRelation: (String) -> Unit,
    onKick: (BabyMemberEntity) -> Unit,
    onLeave: () -> Unit,
    showNoMembersHint: Boolean,
    joinRequests: List<BabyJoinRequestDto>,
    busyRequestId: String?,
    onApproveRequest: (BabyJoinRequestDto) -> Unit,
    onRejectRequest: (BabyJoinRequestDto) -> Unit,
    shareCode: String,
    babyOnMemberPlan: Boolean,
    sessionExpired: Boolean,
    copiedCode: String?,
    onLogin: () -> Unit,
    onShareLocked: () -> Unit,
    onCopy: () -> Unit,
    onShowQr: () -> Unit,
    onReset: () -> Unit,
) {
    // Only the first member whose role is "owner" becomes the owner row. The family list drops
    // every "owner" entry, so any further owners appear in neither section.
    val palette = LocalAppPalette.current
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
        PageBar(stringResource(R.string.baby_family_together), PageNav.Back, onNav = onBack, navTestTag = "action_back", subtitle = babyName)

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
                    subtitle = req.email,
                    leading = { PaperLineIcon(LucideIcons.UserRound, LocalAppPalette.current.ink) },
                    trailing = {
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
            if (currentUserId == null && (sessionExpired || !isOwner)) {
                MembersLoginPromptSection(
                    expired = sessionExpired,
                    onLoginClick = onLogin,
                )
            } else {
                FamilyInviteSection(
                    isOwner = isOwner,
                    isPro = isMember,
                    isInviteOpen = babyOnMemberPlan,
                    shareCode = shareCode,
                    note = if (copiedCode != null && copiedCode == shareCode) stringResource(R.string.copy_code_copied) else null,
                    onShareLocked = onShareLocked,
                    onCopy = onCopy,
                    onShowQr = onShowQr,
                    onReset = onReset,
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
                subtitle = if (relation != null) "$role · $relation" else role,
                leading = { PaperLineIcon(LucideIcons.UserRound, palette.ink) },
                afterTitle = { PaperLineIcon(LucideIcons.UserRound, LocalAppPalette.current.ink3) },
                disabled = false,
                onClick = if (isMe) remember(onEditRelation, owner) { { membersBodyRelation(onEditRelation, owner) } } else null,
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
                        subtitle = if (relation != null) "$role · $relation" else role,
                        leading = { PaperLineIcon(LucideIcons.UserRound, if (guest) palette.ink3 else palette.ink) },
                        disabled = guest,
                        trailing = if (isOwner && !isMe) {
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
                        onClick = if (isMe) remember(onEditRelation, member) { { membersBodyRowRelation(onEditRelation, member) } } else null,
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

// Passes the member's relation (or an empty string) on to the callback.
private fun membersBodyRelation(onRelation: (String) -> Unit, entity: BabyMemberEntity) {
    val relation = entity.relation
    onRelation(relation.orEmpty())
}

// Passes the member's relation (or an empty string) on to the callback.
private fun membersBodyRowRelation(onRelation: (String) -> Unit, entity: BabyMemberEntity) {
    val relation = entity.relation
    onRelation(relation.orEmpty())
}

@Composable
private fun MembersLoginPromptSection(expired: Boolean, onLoginClick: () -> Unit) {
    // The palette comes from the composition local, so the message color follows whichever palette
    // an enclosing provider sets.
    val palette = LocalAppPalette.current
    Column(horizontalAlignment = Alignment.Start) {
        TapeLabel(
            stringResource(R.string.members_section_invite),
            Modifier.padding(top = 12.dp, bottom = 6.dp),
            tone = TapeTone.Mustard,
        )
        // The flag picks the message: true shows the expired-login text, false the login-required
        // text.
        Text(
            stringResource(
                if (expired) R.string.members_login_expired
                else R.string.members_login_required,
            ),
            color = palette.ink2,
            fontSize = 15.sp,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // The tag gives UI tests a stable handle on this action, and tapping it only calls
        // onLoginClick.
        TextAction(
            stringResource(R.string.join_login_action),
            testTag = "action_members_go_login",
            onClick = onLoginClick,
            tone = TextTone.Go,
            icon = LucideIcons.Users,
        )
    }
}

// Invite section: a locked or paused message, or the share code with
// copy, QR and (for the owner) reset actions, plus an optional note.
@Composable
fun FamilyInviteSection(
    isOwner: Boolean,
    isPro: Boolean,
    isInviteOpen: Boolean,
    shareCode: String,
    note: String?,
    onShareLocked: () -> Unit,
    onCopy: () -> Unit,
    onShowQr: () -> Unit,
    onReset: () -> Unit,
) {
    // The palette is read once from the composition local and supplies every text colour below.
    val palette = LocalAppPalette.current
    Column {
        TapeLabel(
            stringResource(R.string.members_section_invite),
            modifier = androidx.compose.ui.Modifier.padding(top = 12.dp, bottom = 6.dp),
            tone = TapeTone.Mustard,
        )
        // This is checked first, so an owner without Pro gets the locked prompt even when
        // isInviteOpen is true; isInviteOpen is only read for non-owners.
        if (isOwner && !isPro) {
            Text(
                stringResource(R.string.baby_share_locked),
                color = palette.ink2,
                fontSize = 15.sp,
                modifier = androidx.compose.ui.Modifier.padding(bottom = 6.dp),
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Tapping this only calls onShareLocked; nothing here changes which branch is
                // shown.
                TextAction(
                    stringResource(R.string.members_full_look),
                    onShareLocked,
                    testTag = "action_baby_share_locked",
                    icon = LucideIcons.Users,
                    tone = TextTone.Go,
                )
                AppMemberBadge()
            }
        } else if (!isOwner && !isInviteOpen) {
            // This is for a non-owner while invites are closed: no code or actions are drawn,
            // whatever shareCode holds.
            Text(
                stringResource(R.string.baby_member_invite_paused),
                color = palette.ink2,
                fontSize = 15.sp,
                modifier = androidx.compose.ui.Modifier.padding(bottom = 4.dp),
            )
        } else {
            // This is reached by an owner with Pro, whether or not invites are open, or by a
            // non-owner while invites are open; the hint text differs by role.
            Text(
                stringResource(
                    if (isOwner) R.string.baby_share_hint else R.string.baby_member_invite_hint,
                ),
                color = palette.ink3,
                fontSize = 13.sp,
                modifier = androidx.compose.ui.Modifier.padding(bottom = 8.dp),
            )
            // isBlank treats an empty or whitespace-only code as not yet generated, so no boxes
            // and no copy or QR actions appear until a real code is passed in.
            if (shareCode.isBlank()) {
                Text(
                    stringResource(R.string.copy_not_generated_yet),
                    color = palette.ink3,
                    fontSize = 15.sp,
                )
            } else {
                // readOnly keeps the code display-only, and copying goes through onCopy instead.
                CodeBoxes(code = shareCode)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    TextAction(
                        stringResource(R.string.copy_copy),
                        onCopy,
                        testTag = "action_baby_copy_code",
                        icon = LucideIcons.Copy,
                        tone = TextTone.Go,
                    )
                    TextAction(
                        stringResource(R.string.baby_qr_code),
                        onShowQr,
                        testTag = "action_baby_qr_code",
                        icon = LucideIcons.QrCode,
                        tone = TextTone.Go,
                    )
                    // Only the owner gets reset; a non-owner can copy and show the QR but never
                    // reset.
                    if (isOwner) {
                        TextAction(
                            stringResource(R.string.copy_reset),
                            onReset,
                            testTag = "action_baby_reset_code",
                            icon = LucideIcons.RotateCcw,
                        )
                    }
                }
            }
        }
        // This sits outside every branch, so a non-null note shows under the locked, paused or
        // code view alike, and null hides it.
        if (note != null) {
            Text(note, color = palette.ink2, fontSize = 12.sp, modifier = androidx.compose.ui.Modifier.padding(top = 6.dp))
        }
    }
}
