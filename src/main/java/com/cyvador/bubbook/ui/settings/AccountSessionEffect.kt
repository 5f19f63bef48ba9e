package com.cyvador.bubbook.ui.settings

/**
 * 对一次登录态变化应做的动作（[AccountSessionTracker] 的判定结果）。
 *
 * - [forceSignedOut]：本地不再判为已登录。
 * - [announceLoggedOut]：观察到一次"已登录 → 登出"这条下降沿。
 *
 * 只有"已登录 → 登出"产出 `true, true`。
 */
data class AccountSessionEffect(
    val forceSignedOut: Boolean,
    val announceLoggedOut: Boolean,
)
