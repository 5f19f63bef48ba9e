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

    // The steps run in order: sync pull, find the baby, owner check, members, emails, then
    // requests. A throw at any step skips the rest and keeps whatever the earlier steps already
    // assigned.
    fun reload() {
        scope.launch {
            error = null
            sessionExpired = SessionExpiryNotice.isExpired(context)
            val uid = authRepository.syncableUserId()
            currentUserId = uid
            loadedUserId = uid
            runCatching {
                val state = syncRepository.pullAndMerge(uid)
                // The baby is matched by its id as a string and must not be marked deleted; if
                // none matches, the throw turns into the screen's error.
                val baby = state.babies.firstOrNull { it.id == id.toString() && !it.isDeleted }
                    ?: throw IllegalStateException("baby not found after sync")
                babyName = baby.name
                isOwner = baby.ownerUserId == uid
                // Members with leftAtMs set have left the baby and are not listed.
                members = babyRepo.getMembers(id).filter { it.leftAtMs == null }
                emailsByUserId = syncRepository.fetchMemberEmails(id)
                // isOwner was assigned just above, so this uses the value from the current load;
                // non-owners always get an empty list.
                pendingRequests = if (isOwner) syncRepository.fetchPendingJoinRequests(id) else emptyList()
            }.onFailure {
                // When the exception has no message, its class's simple name is shown instead.
                error = it.message ?: it::class.java.simpleName
            }
            // Set after both success and failure, so the body stops waiting for the first load
            // even when it fails.
            membersLoaded = true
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
            runCatching { syncRepository.reviewJoinRequest(id, request.id, approve) }
                .onFailure { error = it.message ?: it::class.java.simpleName }
            reviewingRequestId = null
            reload()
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
            shareCode = code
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
            body = stringResource(R.string.baby_reset_code_confirm),
            confirmText = stringResource(R.string.copy_reset),
            confirmIsDestructive = true,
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
            body = stringResource(R.string.members_request_reject_body, requestRow.relation, requestRow.email),
            confirmText = stringResource(R.string.members_request_reject),
            confirmIsDestructive = true,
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
            body = stringResource(R.string.babies_kick_named, email),
            confirmText = stringResource(R.string.action_remove_photo),
            confirmIsDestructive = true,
            onDismiss = { memberToKick = null },
            onConfirm = {
                memberToKick = null
                scope.launch {
                    // reload runs after both success and failure, so the list reflects the server
                    // either way.
                    runCatching { syncRepository.removeMember(id, member.userId) }
                        .onFailure { error = it.message ?: it::class.java.simpleName }
                    reload()
                }
            },
        )
    }
    if (showLeaveConfirm) {
        val title = stringResource(R.string.babies_leave)
        val name = requireNotNull(babyName) { "宝宝未加载就点了退出" }
        AppConfirmDialog(
            title = title,
            body = stringResource(R.string.babies_leave_named, name),
            confirmText = stringResource(R.string.action_exit),
            confirmIsDestructive = true,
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
