package com.cyvador.bubbook.ui.reminders

/**
 * 通知 / 精确闹钟权限被拒标志的不可变打包；两个值都相同时 [equals] 相等。
 */
internal data class PermissionFlags(
    val notificationDenied: Boolean = false,
    val exactAlarmDenied: Boolean = false,
)
