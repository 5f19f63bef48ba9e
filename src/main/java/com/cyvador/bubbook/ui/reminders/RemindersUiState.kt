package com.cyvador.bubbook.ui.reminders

import com.cyvador.bubbook.data.babies.BabyEntity

/**
 * 喂养提醒页 state。
 *
 * @param notificationDenied 通知权限未授予。
 * @param exactAlarmDenied   精确闹钟权限未授予。
 */
data class RemindersUiState(
    val baby: BabyEntity? = null,
    val noBaby: Boolean = false,
    val rows: List<ReminderRowUi> = emptyList(),
    val notificationDenied: Boolean = false,
    val exactAlarmDenied: Boolean = false,
    val editingType: String? = null,
    val editingHours: Int = 3,
    val error: String? = null,
)
