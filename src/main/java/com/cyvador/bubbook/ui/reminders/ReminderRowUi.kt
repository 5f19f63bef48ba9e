package com.cyvador.bubbook.ui.reminders

/**
 * 提醒行 UI 模型（已组装的展示数据），按值比较。
 */
data class ReminderRowUi(
    val type: String,
    val title: String,
    val enabled: Boolean,
    val hours: Int,
    val detail: String,
)
