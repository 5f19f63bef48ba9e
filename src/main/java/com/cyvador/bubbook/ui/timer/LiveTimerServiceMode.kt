package com.cyvador.bubbook.ui.timer

/** 保活服务的三种形态。 */
internal enum class LiveTimerServiceMode { LockScreen, OverlayKeepAlive, Stop }
