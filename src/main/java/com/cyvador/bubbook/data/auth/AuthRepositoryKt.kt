/*
 * Turns the Supabase auth session status into what the app uses: a usable session, the app's own
 * session state, or a thrown exception for a failed refresh. It also sorts delete-account response
 * codes into outcomes. A refresh that failed only because its coroutine was cancelled is not
 * treated as real; the stored status is read again instead.
 */
package com.cyvador.bubbook.data.auth

import io.github.jan.supabase.auth.status.RefreshFailureCause
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserSession
import java.util.concurrent.CancellationException

/** 刷新失败是否由协程取消引起（NetworkError 包着 CancellationException）。 */
fun RefreshFailureCause.isCancelledRefresh(): Boolean =
    this is RefreshFailureCause.NetworkError && exception is CancellationException

/** 拿一个仍可用的当前会话；没登录＝没会话＝null。 */
internal suspend fun resolveUsableSession(
    status: SessionStatus,
    reloadFromStorage: suspend () -> SessionStatus,
    currentOrNull: () -> UserSession?,
    refreshIfStale: suspend (UserSession) -> UserSession,
): UserSession? {
    // 刷新只是因协程取消而失败时不当真：重新读取本地存储里的会话态。
    val begun = status
    // The status is reloaded at most once. If the reloaded status is again a RefreshFailure, even
    // a cancelled one, it is thrown, wrapped as an IllegalStateException.
    val settled = if (begun is SessionStatus.RefreshFailure && begun.cause.isCancelledRefresh())
        reloadFromStorage()
    else
        begun
    // Both branches that return a session pass it through refreshIfStale. Only the
    // NotAuthenticated and Initializing branches can return null.
    return when (settled) {
        // 会话可用：必要时刷新后返回。
        is SessionStatus.Authenticated -> refreshIfStale(settled.session)
        // 刷新失败：把原因抛给调用方。
        is SessionStatus.RefreshFailure -> throw refreshFailureException(settled.cause)
        // 未登录或仍在初始化：退回当前会话（若有）。
        is SessionStatus.NotAuthenticated, SessionStatus.Initializing ->
            currentOrNull()?.let { refreshIfStale(it) }
    }
}

/**
 * 把刷新失败的原因转成异常抛回给调用方判断。
 */
private fun refreshFailureException(cause: RefreshFailureCause): Exception = when (cause) {
    is RefreshFailureCause.InternalServerError -> cause.exception
    is RefreshFailureCause.NetworkError -> when (val e = cause.exception) {
        is CancellationException -> IllegalStateException("登录态刷新被中断", e)
        is Exception -> e
        else -> Exception(e)
    }
}

/**
 * 库的会话态→App 自己的会话态。
 */
fun SessionStatus.toSessionState(): SessionState = when (this) {
    is SessionStatus.Authenticated -> SessionState.Authenticated(session.user?.id)
    is SessionStatus.NotAuthenticated -> SessionState.NotAuthenticated(isSignOut)
    // Initializing is a single object, so it is matched by equality instead of a type check.
    SessionStatus.Initializing -> SessionState.Initializing
    is SessionStatus.RefreshFailure -> SessionState.RefreshFailure
}

/**
 * 删除账号响应码的判读：2xx＝删了；401 且 retryAfterUnknown＝已无此账号；
 * 其余一律 Failed。
 */
fun deletionOutcome(code: Int, retryAfterUnknown: Boolean): DeletionOutcome = when {
    // For example, 204 gives Deleted; 401 with retryAfterUnknown false gives Failed; 404 gives
    // Failed.
    code in 200..299 -> DeletionOutcome.Deleted
    code == 401 && retryAfterUnknown -> DeletionOutcome.AlreadyDeleted
    else -> DeletionOutcome.Failed
}
