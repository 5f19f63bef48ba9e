/*
 * Holds the three flags from one evaluation and derives overall validity from them.
 */
package com.cyvador.bubbook.ui.auth

/**
 * 单次求值得到的密码规则达成快照；三项全部满足时 [isValid] 为 true。
 */
internal data class PasswordRules(
    val hasMinLength: Boolean,
    val hasLetter: Boolean,
    val hasDigit: Boolean,
) {
    val isValid: Boolean get() = hasMinLength && hasLetter && hasDigit
}
