package com.cyvador.bubbook.ui.widgets

/**
 * 计时写入归属：用户 id 与版本号组成的 token。
 */
internal data class WidgetTimerOwner(val userId: String, val version: Long)
