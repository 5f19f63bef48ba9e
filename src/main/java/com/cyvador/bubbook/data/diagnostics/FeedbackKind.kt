/*
 * Holds the two accepted feedback-kind strings and maps each to its Chinese label. Any other value
 * throws.
 */
package com.cyvador.bubbook.data.diagnostics

object FeedbackKind {
    const val PROBLEM = "problem"
    const val SUGGESTION = "suggestion"

    fun labelZh(kind: String): String {
        return when (kind) {
            PROBLEM -> "问题反馈"
            SUGGESTION -> "功能建议"
            else -> error("feedbackKind 只能是 problem 或 suggestion")
        }
    }
}
