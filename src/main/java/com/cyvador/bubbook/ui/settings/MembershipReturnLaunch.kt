/*
 * Holds a one-shot flag saying the Alipay return page launched the app. A deep-link handler checks
 * the link with isReturnLink and calls offer; a later reader calls consume to take the flag and
 * reset it. Observers can watch the same value through pending.
 */
package com.cyvador.bubbook.ui.settings

import java.net.URI

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 支付宝付完后 return 页唤起 App 的"自家回流"标记。
 *
 * 收到 return 深链 → [isReturnLink] 判真 → [offer]；之后 [consume] 读出并清除。
 */
object MembershipReturnLaunch {
    private val _pending = MutableStateFlow(false)
    val pending: StateFlow<Boolean> = _pending.asStateFlow()

    fun offer() { _pending.value = true }

    /** 读出并清除。 */
    fun consume(): Boolean {
        val value = _pending.value
        // Clearing after the read means a second consume returns false until the next offer.
        _pending.value = false
        return value
    }

    /**
     * 是否为支付宝 return 页的回流深链，两种形式：
     * - 自定义 scheme：`bubbook://membership/return`。
     * - https 链接：路径为 `/pay-return.html` 或 `/pay-return`。
     */
    internal fun isReturnLink(raw: String): Boolean {
        // Surrounding whitespace is trimmed first, and unparseable input returns false instead of
        // throwing.
        val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return false
        // Trailing slashes are dropped, so "/return/" matches; a URI with no path returns false.
        val path = uri.path?.trimEnd('/') ?: return false
        // Scheme, host and path are all compared case-insensitively, and a missing scheme or host
        // never matches.
        return when {
            // bubbook://membership/return —— 自定义 scheme 会员回流
            uri.scheme.equals("bubbook", ignoreCase = true) ->
                uri.host.equals("membership", ignoreCase = true) && path.equals("/return", ignoreCase = true)
            // https app-link
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.host.equals("app.example", ignoreCase = true) -> path.equals("/pay-return.html", ignoreCase = true) || path.equals("/pay-return", ignoreCase = true)
            else -> false
        }
    }
}
