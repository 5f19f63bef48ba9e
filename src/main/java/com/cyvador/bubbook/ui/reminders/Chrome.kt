package com.cyvador.bubbook.ui.reminders

/**
 * 页面级派生 UI 状态打包为一个不可变值：底层值相等时本对象相等。
 */
internal data class Chrome(
    val keys: Map<String, String>,
    val perm: PermissionFlags,
    val now: Long,
    val err: String?,
    val editType: String?,
    val editHours: Int,
)
