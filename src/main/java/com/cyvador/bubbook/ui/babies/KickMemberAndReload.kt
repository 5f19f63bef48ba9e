/*
 * Removes a member from a shared baby through the sync repository, then hands the screen's state
 * holders to reloadMembers so the members, emails, owner flag, share code and join requests are
 * refreshed. The kick target is cleared on both success and failure, so the confirmation always
 * closes. A failure only sets the error message and skips the reload.
 */
package com.cyvador.bubbook.ui.babies

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.babies.BabyMemberEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.sync.BabyJoinRequestDto
import com.cyvador.bubbook.data.sync.SyncRepository
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

private suspend fun kickMemberAndReload(
    syncRepo: SyncRepository,
    id: UUID?,
    target: BabyMemberEntity,
    context: Context,
    kickTarget: MutableState<BabyMemberEntity?>,
    scope: CoroutineScope,
    babyRepo: BabyRepository,
    auth: AuthRepository,
    loadedUserId: MutableState<String>,
    isOwner: MutableState<Boolean>,
    shareCode: MutableState<String>,
    babyName: MutableState<String>,
    currentUserId: MutableState<String>,
    sessionExpired: MutableState<Boolean>,
    membersLoaded: MutableState<Boolean>,
    error: MutableState<String>,
    members: MutableState<List<BabyMemberEntity>>,
    emailsByUserId: MutableState<Map<String, String>>,
    pendingRequests: MutableState<List<BabyJoinRequestDto>>,
) {
    try {
        // A null id throws here, before any state changes, and lands in the catch.
        syncRepo.kickMember(id!!, target.userId)
        kickTarget.value = null
        // The reload runs only after kickMember returns without throwing, so a failed removal
        // never triggers a refresh.
        reloadMembers(
            scope, babyRepo, id, auth, context, syncRepo, loadedUserId, isOwner, shareCode,
            babyName, currentUserId, sessionExpired, membersLoaded, error, members,
            emailsByUserId, pendingRequests,
        )
    } catch (e: Exception) {
        error.value = context.parentError("Baby", "移除家人失败", e, R.string.copy_couldn_t_remove)
        kickTarget.value = null
    }
}
