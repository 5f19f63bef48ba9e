/*
 * Top-level helpers for the baby members screen. Each one turns a user action into repository
 * calls on a coroutine scope and writes to Compose MutableState holders the screen owns. The
 * actions are reviewing a join request, removing a member, leaving, sharing an invite and opening
 * membership. No function keeps state of its own, so the caller must pass the same state instances
 * it renders from. Actions that change membership on the server end by calling
 * BabyMembersScreenReload with the full set of states. Each action catches its own failure and
 * stores a message in the error state.
 */
package com.cyvador.bubbook.ui.babies

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.babies.BabyMemberEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.sync.BabyJoinRequestDto
import com.cyvador.bubbook.data.sync.SyncRepository
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Approves or rejects one join request. It marks the request as under review, calls
 * reviewJoinRequest in a coroutine, then clears the mark and reloads. Passing approve as false is
 * the reject path that membersScreen52Action uses.
 */
private fun reviewRequest(
    scope: CoroutineScope,
    reviewingRequestId: MutableState<String?>,
    syncRepo: SyncRepository,
    babyId: UUID?,
    context: Context,
    babyRepo: BabyRepository,
    auth: AuthRepository,
    loadedUserId: MutableState<String?>,
    isOwner: MutableState<Boolean>,
    shareCode: MutableState<String?>,
    babyName: MutableState<String?>,
    currentUserId: MutableState<String?>,
    sessionExpired: MutableState<Boolean>,
    membersLoaded: MutableState<Boolean>,
    error: MutableState<String?>,
    members: MutableState<List<BabyMemberEntity>>,
    emailsByUserId: MutableState<Map<String, String>>,
    pendingRequests: MutableState<List<BabyJoinRequestDto>>,
    request: BabyJoinRequestDto,
    approve: Boolean
) {
    // Only one join request can be under review at a time
    if (BabyMembersScreenLambda49(reviewingRequestId) != null) {
        return
    }
    // The request id is recorded before the coroutine launches, so a second tap that arrives while
    // the call is running hits the early return above.
    BabyMembersScreenLambda50(reviewingRequestId, request.id)
    scope.launch {
        try {
            // A null babyId throws here inside the try. It lands in the catch and shows the
            // review-failed message rather than escaping the coroutine.
            syncRepo.reviewJoinRequest(babyId!!, request, approve)
            // The mark is cleared before the reload starts, so the request is no longer treated as
            // under review while the reload is still fetching.
            BabyMembersScreenLambda50(reviewingRequestId, null)
            BabyMembersScreenReload(
                scope, babyRepo, babyId, auth, context, syncRepo, loadedUserId, isOwner,
                shareCode, babyName, currentUserId, sessionExpired, membersLoaded, error, members,
                emailsByUserId, pendingRequests
            )
        } catch (e: Exception) {
            BabyMembersScreenLambda25(
                error,
                context.parentError(
                    "Baby",
                    "处理加入申请失败",
                    e,
                    R.string.members_request_review_failed
                )
            )
            // The mark is cleared on failure too; otherwise the guard at the top would turn away
            // every later review after one error.
            BabyMembersScreenLambda50(reviewingRequestId, null)
        }
    }
}

/**
 * The dialog state is set to false before navigating, so the dialog does not stay open behind the
 * membership route.
 */
private fun openMembership(controller: NavHostController, showMembershipDialog: MutableState<Boolean>) {
    BabyMembersScreenLambda62(showMembershipDialog, false)
    controller.navigate("membership")
}

private fun confirmLeave(
    scope: CoroutineScope,
    showLeaveDialog: MutableState<Boolean>,
    babyRepo: BabyRepository,
    babyId: UUID?,
    context: Context,
    shareCode: MutableState<String?>,
    babyName: MutableState<String?>,
    error: MutableState<String?>
) {
    // The confirmation dialog is closed at once, before the leave call has finished, and whatever
    // that call's result.
    BabyMembersScreenLambda56(showLeaveDialog, false)
    scope.launch {
        membersScreen20Action(babyRepo, babyId, context, shareCode, babyName, error)
    }
}

/**
 * Leaves the baby via leaveMembership. On success it clears the share code, name and error, with
 * no reload, unlike the remove and review paths.
 */
private suspend fun membersScreen20Action(
    babyRepo: BabyRepository,
    babyId: UUID?,
    context: Context,
    shareCode: MutableState<String?>,
    babyName: MutableState<String?>,
    error: MutableState<String?>
) {
    try {
        // As in reviewRequest, a null babyId throws inside the try, so it ends in the
        // action-failed message.
        babyRepo.leaveMembership(babyId!!, context)
        shareCode.value = null
        babyName.value = null
        error.value = null
    } catch (e: Exception) {
        BabyMembersScreenLambda25(
            error,
            context.parentError(
                "Baby",
                "退出失败",
                e,
                R.string.copy_couldn_t_leave
            )
        )
    }
}

private fun confirmRemoveMember(
    scope: CoroutineScope,
    syncRepo: SyncRepository,
    babyId: UUID?,
    member: BabyMemberEntity,
    context: Context,
    removingUserId: MutableState<String?>,
    babyRepo: BabyRepository,
    auth: AuthRepository,
    loadedUserId: MutableState<String?>,
    isOwner: MutableState<Boolean>,
    shareCode: MutableState<String?>,
    babyName: MutableState<String?>,
    currentUserId: MutableState<String?>,
    sessionExpired: MutableState<Boolean>,
    membersLoaded: MutableState<Boolean>,
    error: MutableState<String?>,
    members: MutableState<List<BabyMemberEntity>>,
    emailsByUserId: MutableState<Map<String, String>>,
    pendingRequests: MutableState<List<BabyJoinRequestDto>>
) {
    // The same scope is handed down to membersScreen24Action, so the reload it triggers after a
    // successful removal launches on that scope.
    scope.launch {
        membersScreen24Action(
            syncRepo, babyId, member, context, removingUserId, scope, babyRepo, auth,
            loadedUserId, isOwner, shareCode, babyName, currentUserId, sessionExpired,
            membersLoaded, error, members, emailsByUserId, pendingRequests
        )
    }
}

private suspend fun membersScreen24Action(
    syncRepo: SyncRepository,
    babyId: UUID?,
    member: BabyMemberEntity,
    context: Context,
    removingUserId: MutableState<String?>,
    scope: CoroutineScope,
    babyRepo: BabyRepository,
    auth: AuthRepository,
    loadedUserId: MutableState<String?>,
    isOwner: MutableState<Boolean>,
    shareCode: MutableState<String?>,
    babyName: MutableState<String?>,
    currentUserId: MutableState<String?>,
    sessionExpired: MutableState<Boolean>,
    membersLoaded: MutableState<Boolean>,
    error: MutableState<String?>,
    members: MutableState<List<BabyMemberEntity>>,
    emailsByUserId: MutableState<Map<String, String>>,
    pendingRequests: MutableState<List<BabyJoinRequestDto>>
) {
    try {
        syncRepo.removeMember(babyId!!, member.userId)
        // removingUserId is cleared on both success and failure. On success it is cleared before
        // the reload runs.
        removingUserId.value = null
        BabyMembersScreenReload(
            scope, babyRepo, babyId, auth, context, syncRepo, loadedUserId, isOwner,
            shareCode, babyName, currentUserId, sessionExpired, membersLoaded, error, members,
            emailsByUserId, pendingRequests
        )
    } catch (e: Exception) {
        BabyMembersScreenLambda25(
            error,
            context.parentError(
                "Baby",
                "移除失败",
                e,
                R.string.copy_couldn_t_remove
            )
        )
        removingUserId.value = null
    }
}

private fun shareInvite(
    scope: CoroutineScope,
    syncRepo: SyncRepository,
    babyId: UUID?,
    controller: NavHostController,
    context: Context,
    error: MutableState<String?>,
    showLeaveDialog: MutableState<Boolean>
) {
    scope.launch {
        membersScreen26Action(syncRepo, babyId, controller, context, error, showLeaveDialog)
    }
}

/**
 * Creates an invite on the server and builds a share message from the returned code and link. It
 * copies the message to the clipboard, shows a toast and stores the message in the error state.
 */
private suspend fun membersScreen26Action(
    syncRepo: SyncRepository,
    babyId: UUID?,
    controller: NavHostController,
    context: Context,
    error: MutableState<String?>,
    showLeaveDialog: MutableState<Boolean>
) {
    try {
        val inviteResponse = syncRepo.createBabyInvite(babyId!!, context)
        // ifBlank covers both empty and whitespace-only codes. A response code of "  " falls back
        // to the string resource, while "AB12" is used as is.
        val inviteCode =
            inviteResponse.code.ifBlank {
                context.getString(R.string.baby_share_fallback_code)
            }
        // A blank shareUrl is likewise replaced by a link built from inviteCode. When both fields
        // are blank, that link therefore carries the fallback code.
        val inviteUrl =
            inviteResponse.shareUrl.ifBlank {
                "https://invite.example/invite/$inviteCode"
            }
        val shareText =
            context.getString(R.string.baby_share_message, inviteUrl, inviteCode)
        // getSystemService may return null. The safe call then skips the copy, but the toast below
        // still shows.
        val clipboardManager = context.getSystemService(ClipboardManager::class.java)
        clipboardManager?.setPrimaryClip(ClipData.newPlainText(null, shareText))

        Toast.makeText(context, context.getString(R.string.babies_copied), Toast.LENGTH_SHORT).show()
        BabyMembersScreenLambda25(error, shareText)
    } catch (e: Exception) {
        // On failure a fixed string resource is stored, and the exception is not passed to
        // parentError as it is in the other actions.
        BabyMembersScreenLambda25(
            error,
            context.getString(R.string.vip_invite_failed)
        )
        BabyMembersScreenLambda56(showLeaveDialog, false)
    }
}

// Confirms rejecting a join request from the confirmation dialog
private fun membersScreen52Action(
    request: BabyJoinRequestDto,
    rejectingRequest: MutableState<BabyJoinRequestDto?>,
    scope: CoroutineScope,
    reviewingRequestId: MutableState<String?>,
    syncRepo: SyncRepository,
    babyId: UUID?,
    context: Context,
    babyRepo: BabyRepository,
    auth: AuthRepository,
    loadedUserId: MutableState<String?>,
    isOwner: MutableState<Boolean>,
    shareCode: MutableState<String?>,
    babyName: MutableState<String?>,
    currentUserId: MutableState<String?>,
    sessionExpired: MutableState<Boolean>,
    membersLoaded: MutableState<Boolean>,
    error: MutableState<String?>,
    members: MutableState<List<BabyMemberEntity>>,
    emailsByUserId: MutableState<Map<String, String>>,
    pendingRequests: MutableState<List<BabyJoinRequestDto>>
) {
    // The stored rejection is dropped before reviewRequest runs. That happens even if
    // reviewRequest then returns early because another request is already under review.
    BabyMembersScreenLambda47(rejectingRequest, null)
    reviewRequest(
        scope, reviewingRequestId, syncRepo, babyId, context, babyRepo, auth, loadedUserId,
        isOwner, shareCode, babyName, currentUserId, sessionExpired, membersLoaded, error,
        members, emailsByUserId, pendingRequests, request, false
    )
}
