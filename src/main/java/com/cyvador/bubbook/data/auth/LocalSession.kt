/*
 * Picks the userId that local writes should use from the session state. The context overload
 * gathers the three inputs and passes them to the pure overload.
 */
package com.cyvador.bubbook.data.auth

import android.content.Context
import com.cyvador.bubbook.data.datastore.BabyDataStore
import kotlinx.coroutines.flow.first

/**
 * 从认证会话得出「写库该用哪个 userId」。
 *
 * - 已认证 → 会话里的 userId；缺失或为空时抛 [IllegalStateException]
 * - 确认未登录 → [localOwnerId]，本机账号
 * - `Initializing` / `RefreshFailure` → 沿用非空的 [cachedUserId]，没有就给 [localOwnerId]
 * - [localOwnerId] 为空 → 抛 [IllegalArgumentException]
 */
fun currentLocalUserId(
    status: SessionState,
    cachedUserId: String?,
    localOwnerId: String,
): String {
    // This check runs before the status is examined, so a blank localOwnerId throws even for an
    // authenticated session.
    require(localOwnerId.isNotBlank()) { "本机账号不能为空" }
    return when (status) {
        is SessionState.Authenticated -> status.userId?.takeIf { it.isNotBlank() }
            ?: error("已认证会话缺少用户标识")
        is SessionState.NotAuthenticated -> localOwnerId
        // In these transient states a non-blank cached id wins, so writes keep the last known
        // user. A null or blank cached id falls back to the local account.
        SessionState.Initializing,
        SessionState.RefreshFailure -> cachedUserId?.takeIf { it.isNotBlank() } ?: localOwnerId
    }
}

/**
 * 读取缓存的 userId、当前会话状态与本机账号，得出当前写库用的 userId。
 */
suspend fun currentLocalUserId(context: Context): String {
    val cachedUserId = BabyDataStore.getCurrentUserId(context)
    // Only the first emitted status is read.
    val status = AuthRepository().sessionStatus.first()
    return currentLocalUserId(status, cachedUserId, LocalAccount.ownerId(context))
}

/** 是否为已认证会话。 */
fun SessionState.isSignedIn(): Boolean = this is SessionState.Authenticated
