/*
 * Confirmation text with an expiry; isActive holds strictly before untilMs, so at untilMs itself
 * it is inactive.
 */
package com.cyvador.bubbook.ui.widgets

data class WidgetConfirmState(
    val traceId: String,
    val updatedAt: Long,
    val headline: String,
    val detail: String,
    val untilMs: Long,
    /** 日志所属宝宝 id */
    val babyId: String? = null,
) {
    fun isActive(nowMs: Long): Boolean = nowMs < untilMs
}
