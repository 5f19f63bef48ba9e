/*
 * Turns each incoming session state into one AccountSessionEffect, remembering across calls
 * whether Authenticated came first, so one instance must see states in arrival order.
 */
package com.cyvador.bubbook.ui.settings

import com.cyvador.bubbook.data.auth.SessionState

/**
 * 只对「曾登录 → 未登录」这条下降沿发出 [AccountSessionEffect.announceLoggedOut]：
 * 要先见过一次 `Authenticated` 才算本轮真登出过。
 */
class AccountSessionTracker {
    /** 本轮是否见过一次 [SessionState.Authenticated]。 */
    private var sawAuthenticated = false

    fun onStatus(status: SessionState): AccountSessionEffect = when (status) {
        // Initializing / RefreshFailure 都不产出动作。
        SessionState.Initializing, SessionState.RefreshFailure -> AccountSessionEffect(false, false)
        is SessionState.Authenticated -> {
            sawAuthenticated = true
            AccountSessionEffect(false, false)
        }
        // 每次都复位，下一轮登录重新站好"先见 Authenticated"这道门。
        is SessionState.NotAuthenticated -> {
            // Capture before clearing: Authenticated then NotAuthenticated gives (true, true), and
            // a repeated NotAuthenticated then gives (true, false).
            val down = sawAuthenticated
            sawAuthenticated = false
            AccountSessionEffect(true, down)
        }
    }
}
