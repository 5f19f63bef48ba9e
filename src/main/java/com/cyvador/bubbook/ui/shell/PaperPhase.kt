package com.cyvador.bubbook.ui.shell

/**
 * 纸页动画阶段。
 */
internal enum class PaperPhase { Idle, Push, Pop }
