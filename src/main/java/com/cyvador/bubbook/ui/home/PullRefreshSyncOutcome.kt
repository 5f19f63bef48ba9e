/*
 * The two results of a pull-refresh sync, returned by pullRefreshSyncOutcome.
 */
package com.cyvador.bubbook.ui.home

internal enum class PullRefreshSyncOutcome {
    /** 已是会员，或当前宝宝无需会员即可同步。 */
    Synced,

    /** 当前自己的宝宝不在权益名单中，且尚未是会员。 */
    LocalBabyNeedsMembership,
}
