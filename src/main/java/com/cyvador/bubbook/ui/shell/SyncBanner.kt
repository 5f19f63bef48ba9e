/*
 * Pure helpers for the sync banner's action and the page's top inset.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun syncBannerAction(signedIn: Boolean, message: String?, opensLogin: Boolean): SyncBannerAction? {
    if (message.isNullOrBlank()) return null
    // Order matters: opensLogin yields OpenLogin even when signed out, and otherwise only
    // signed-in users get Dismiss.
    if (opensLogin) return SyncBannerAction.OpenLogin
    if (!signedIn) return null
    return SyncBannerAction.Dismiss
}

/**
 * 顶部 safe inset：有同步横幅时容器让出 0，否则使用状态栏 inset。
 */
fun pageTopInset(statusTop: Dp, hasSyncBanner: Boolean): Dp = if (hasSyncBanner) 0.dp else statusTop
