package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.auth.SessionState

/**
 * 下拉刷新的规划结果。
 */
internal enum class PullRefreshPlan { Sync, LocalOnly, SessionExpired }

/*
 * Decides how a pull-to-refresh should run from the session state, then decides whether the sync
 * result needs a membership prompt, based on membership and baby ownership.
 */
internal fun pullRefreshPlan(
    session: SessionState,
    sessionExpired: Boolean = false,
): PullRefreshPlan = when (session) {
    // Every state except NotAuthenticated does a full sync, even while the session is still
    // initializing or after a refresh failure.
    SessionState.Initializing,
    is SessionState.Authenticated,
    SessionState.RefreshFailure,
    -> PullRefreshPlan.Sync
    is SessionState.NotAuthenticated -> if (sessionExpired) {
        PullRefreshPlan.SessionExpired
    } else {
        PullRefreshPlan.LocalOnly
    }
}

/**
 * 下拉刷新同步后的结论：
 * - 已是会员，或没有当前宝宝 / 当前宝宝不归自己 → [PullRefreshSyncOutcome.Synced]
 * - 当前宝宝在 [perkBabyIds] 中（忽略大小写）→ [PullRefreshSyncOutcome.Synced]
 * - 其它 → [PullRefreshSyncOutcome.LocalBabyNeedsMembership]
 */
internal fun pullRefreshSyncOutcome(
    isMember: Boolean,
    currentBabyId: String?,
    currentBabyIsOwner: Boolean,
    perkBabyIds: Set<String>,
): PullRefreshSyncOutcome = when {
    isMember -> PullRefreshSyncOutcome.Synced
    currentBabyId == null || !currentBabyIsOwner -> PullRefreshSyncOutcome.Synced
    // Both sides are lowercased, so the id "AB1" matches the perk entry "ab1".
    currentBabyId.lowercase() in perkBabyIds.map { it.lowercase() }.toSet() ->
        PullRefreshSyncOutcome.Synced
    else -> PullRefreshSyncOutcome.LocalBabyNeedsMembership
}
