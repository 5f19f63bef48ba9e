/*
 * Updates a shared wall-clock state at once, then every 15 seconds, until the coroutine is
 * cancelled during delay.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

private suspend fun summaryClockLoop(now: MutableLongState) {
    now.longValue = System.currentTimeMillis()
    while (true) {
        delay(15_000L)
        now.longValue = System.currentTimeMillis()
    }
}
