/*
 * Callers branch on one of three starting outcomes: error resource, login needed, or confirmation.
 */
package com.cyvador.bubbook.ui.settings

/**
 * 发起支付宝支付的分叉结果。
 */
sealed interface AlipayStart {
    data class Error(val messageRes: Int) : AlipayStart

    data object RequireLogin : AlipayStart

    data class Confirm(val email: String, val sharedPerk: Boolean) : AlipayStart
}
