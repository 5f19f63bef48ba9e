/*
 * While a session must be kept, bumps the model's feed tick counter every second; otherwise it
 * returns at once.
 */
package com.cyvador.bubbook.ui.home

import kotlinx.coroutines.delay

internal class FeedTicker(
    private val model: HomeViewModel,
) : suspend (Boolean) -> Unit {
    override suspend fun invoke(keepSession: Boolean) {
        if (!keepSession) return
        // Advance the tick once per second until cancelled
        delay(1_000L)
        while (true) {
            model.feedTick.value = model.feedTick.value + 1L
            delay(1_000L)
        }
    }
}
