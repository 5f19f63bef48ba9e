/*
 * Wraps Compose long state, so any composable that reads nanos recomposes when it is updated.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.runtime.mutableLongStateOf

/** 夜间效果共用的时钟信号（纳秒），初始为 0。 */
class NightClock {
    val nanos = mutableLongStateOf(0L)
}
