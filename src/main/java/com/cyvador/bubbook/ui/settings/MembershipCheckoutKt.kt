/*
 * Pure decision helpers for the settings screen. One picks the next step before an Alipay purchase
 * from sign-in and email state; the other tries links in order, stopping at the first that opens.
 */
@file:JvmName("MembershipCheckoutKt")

package com.cyvador.bubbook.ui.settings

import com.cyvador.bubbook.R

/**
 * 支付宝直购前的判断：未登录 → 要求登录；有邮箱 → 确认（带共享权益标记）；无邮箱 → 报错。
 */
internal fun evaluateAlipayStart(
    signedIn: Boolean,
    currentEmail: String?,
    hasSharedPerk: Boolean,
): AlipayStart {
    if (!signedIn) return AlipayStart.RequireLogin
    // A whitespace-only email counts as missing and gives the no-email error, while a real email
    // is passed on trimmed.
    return currentEmail?.trim()?.takeIf { it.isNotEmpty() }
        ?.let { AlipayStart.Confirm(it, hasSharedPerk) }
        ?: AlipayStart.Error(R.string.common_no_email)
}

/**
 * 逐个尝试打开链接，返回首个打开成功的下标。
 * [tryOpen] 单次打开并返回是否成功；
 * 全部失败返回 null。
 */
internal fun openFirstAvailable(
    links: List<String>,
    tryOpen: (String) -> Boolean,
): Int? = links.indexOfFirst { tryOpen(it) }.takeIf { it >= 0 }
