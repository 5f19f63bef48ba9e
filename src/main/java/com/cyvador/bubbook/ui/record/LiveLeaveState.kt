package com.cyvador.bubbook.ui.record

/**
 * 进行中计时的离开状态。None 时不显示离开提示。
 */
enum class LiveLeaveState { None, Running, Paused }
