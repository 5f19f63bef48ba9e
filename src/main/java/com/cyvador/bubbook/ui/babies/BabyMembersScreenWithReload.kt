/*
 * Composable screen that loads one baby's details, its family members with their emails, and, for
 * the owner, pending join requests. It can also copy the share code. reload runs in two stages on
 * the composition's coroutine scope. The first stage fetches the baby and session state. The
 * second, which runs only when a session user exists, fetches the member data. All results live in
 * remembered state that each stage overwrites. Every exit path sets membersLoaded, so loading also
 * ends on failure.
 */
package com.cyvador.bubbook.ui.babies

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.auth.SessionExpiryNotice
import com.cyvador.bubbook.data.babies.BabyMemberEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.sync.BabyJoinRequestDto
import com.cyvador.bubbook.data.sync.SyncRepository
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun BabyMembersScreen(
    babyId: String,
    babyRepo: BabyRepository,
    auth: AuthRepository,
    syncRepo: SyncRepository,
    onBack: () -> Unit,
    onSignedOut: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // id is null when babyId is not a valid UUID, so the id!! calls in reload throw inside the
    // first try and end up as the load error.
    val id = remember(babyId) { runCatching { UUID.fromString(babyId) }.getOrNull() }
    var loadedUserId by remember { mutableStateOf("") }
    var babyName by remember { mutableStateOf("") }
    var shareCode by remember { mutableStateOf("") }
    var isOwner by remember { mutableStateOf(false) }
    var currentUserId by remember { mutableStateOf<String?>(null) }
    var sessionExpired by remember { mutableStateOf(false) }
    var members by remember { mutableStateOf<List<BabyMemberEntity>>(emptyList()) }
    var membersLoaded by remember { mutableStateOf(false) }
    var emailsByUserId by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var pendingRequests by remember { mutableStateOf<List<BabyJoinRequestDto>>(emptyList()) }
    var selectedMember by remember { mutableStateOf<BabyMemberEntity?>(null) }
    var selectedRequest by remember { mutableStateOf<BabyJoinRequestDto?>(null) }
    var showShareSheet by remember { mutableStateOf(false) }
    var inviteCode by remember { mutableStateOf("") }
    var removeConfirm by remember { mutableStateOf(false) }
    var requestSheet by remember { mutableStateOf(false) }
    var transferConfirm by remember { mutableStateOf(false) }
    // Only nameDraft uses rememberSaveable, so it survives configuration changes while the other
    // state starts over.
    var nameDraft by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var copyMessage by remember { mutableStateOf("") }

    // Puts the current shareCode on the clipboard as a labelled plain-text clip and sets
    // copyMessage for display.
    fun copyCode() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(
            ClipData.newPlainText(context.getString(R.string.babies_share_code), shareCode),
        )
        copyMessage = context.getString(R.string.copy_code_copied)
    }

    fun reload() {
        scope.launch {
            try {
                loadedUserId = babyRepo.requireCurrentUserId()
                // The String? variable named error cannot be called, so error(...) resolves to the
                // standard function that throws IllegalStateException, which the catch below turns
                // into a message.
                val baby = babyRepo.getBabyById(id!!)
                    ?: error("宝宝不存在或无权访问")
                isOwner = babyRepo.isOwner(id!!)
                shareCode = mergeObservedShareCode(shareCode, baby.shareCode)
                babyName = baby.nickName
                currentUserId = auth.sessionUserIdOrNull()
                sessionExpired = SessionExpiryNotice.isExpired(context)
            } catch (e: Exception) {
                membersLoaded = true
                error = context.parentError("Baby", "加载宝宝失败", e, R.string.copy_couldn_t_load_members)
                return@launch
            }
            // With no session user, member data and the error are cleared and no remote calls are
            // made.
            if (currentUserId == null) {
                members = emptyList()
                emailsByUserId = emptyMap()
                pendingRequests = emptyList()
                error = null
                membersLoaded = true
                return@launch
            }
            try {
                // associate keeps the last email for a duplicated userId.
                val memberRows = syncRepo.listMembers(id!!)
                val memberEmails = syncRepo.listMemberEmails(id!!)
                    .associate { item ->
                        if (item.email.isBlank()) error("成员邮箱为空")
                        item.userId to item.email
                    }
                // Every member needs a nonblank email. With members A and B but an email only for
                // A, memberEmails[B] is null and the whole load fails.
                if (memberRows.any { memberEmails[it.userId].isNullOrBlank() }) {
                    error("成员邮箱为空")
                }
                // isOwner comes from the first stage, so join requests are requested only for
                // owners.
                val requests = if (isOwner) syncRepo.listBabyJoinRequests(id!!) else emptyList()
                // State is assigned only after all fetches succeed, so a failure never shows
                // partial results.
                members = memberRows
                emailsByUserId = memberEmails
                pendingRequests = requests
                error = null
                membersLoaded = true
            } catch (e: Exception) {
                // Clearing drops rows left from an earlier successful reload.
                members = emptyList()
                emailsByUserId = emptyMap()
                pendingRequests = emptyList()
                membersLoaded = true
                error = context.parentError("Baby", "加载家人失败", e, R.string.copy_couldn_t_load_members)
            }
        }
    }

}
