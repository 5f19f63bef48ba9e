/*
 * Takes finished drag jobs from the channel one at a time. Each settle starts only after its own
 * drag has completed, and the next job is taken only once that settle returns, so settles never
 * run side by side. The loop ends when the channel is closed and drained.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package com.cyvador.bubbook.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.AnchoredDraggableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

/**
 * Settles the state after each finished drag.
 *
 * Every drag job received from [finishedDrags] is joined first, and only then is the state
 * settled to an anchor.
 */
internal class SettleAfterDrag(
    private val finishedDrags: Channel<Job>,
    private val state: AnchoredDraggableState<SwipeAnchor>,
    private val reduced: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The loop suspends while the channel is empty, so a drag queued during a settle waits its
        // turn.
        for (job in finishedDrags) {
            // Wait for the drag to finish first, then settle to an anchor. A cancelled
            // settle is swallowed while the scope is still active, so the loop keeps
            // settling later drags.
            job.join()
            try {
                settleToAnchor(
                    state = state,
                    reduced = reduced,
                )
            } catch (e: CancellationException) {
                // A cancellation that arrives after the scope itself is cancelled is rethrown, so
                // the loop stops together with its scope.
                if (!scope.isActive) throw e
            }
        }
    }
}
