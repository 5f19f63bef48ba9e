/*
 * Reads one gesture inside a pointer-input scope. It follows the first pointer down and sums its
 * movement until the motion either proves horizontal or the gesture is given up. Once it is
 * horizontal, it consumes the rest of the gesture and streams horizontal deltas through a channel
 * to a drag job launched in the outer coroutine scope. When the pointer lifts, that job is queued
 * on finishedDrags so SettleAfterDrag can join it and settle the state.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package com.cyvador.bubbook.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.foundation.gestures.awaitEachGesture
import kotlinx.coroutines.coroutineScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Custom horizontal drag detector.
 *
 * Waits for horizontal movement that reaches [minHorizontalStartPx] AND is strongly
 * horizontal (|dx| > 2x |dy|) before consuming the event. Vertical or diagonal movement
 * ends detection without consuming anything.
 *
 * The drag itself runs through [AnchoredDraggableState.anchoredDrag].
 */
private class HorizontalDragDetector(
    private val touchSlop: Float,
    private val minHorizontalStartPx: Float,
    private val state: AnchoredDraggableState<SwipeAnchor>,
    private val scope: CoroutineScope,
    private val finishedDrags: Channel<Job>,
) {

    @OptIn(ExperimentalFoundationApi::class)
    suspend fun AwaitPointerEventScope.invoke() {
        // requireUnconsumed = false lets detection start even when another handler has already
        // consumed the down event.
        val firstDown = awaitFirstDown(requireUnconsumed = false)
        val trackingPointerId = firstDown.id

        var accumulatedDx = 0f
        var accumulatedDy = 0f

        // ── Detect horizontal intent ──────────────────────────────────────────
        while (true) {
            val event = awaitPointerEvent()
            // Only the first pointer down is tracked. If it vanishes from an event, detection ends
            // with nothing consumed.
            val change = event.changes.firstOrNull { it.id == trackingPointerId }
                ?: return

            if (change.changedToUpIgnoreConsumed() || change.isConsumed) return

            val delta = change.positionChange()
            // Totals cover the whole gesture, so slow drift across many events still counts. For
            // example, moves of (4, 1) and then (5, 2) give dx 9 and dy 3.
            accumulatedDx += delta.x
            accumulatedDy += delta.y

            val absDx = abs(accumulatedDx)
            val absDy = abs(accumulatedDy)

            // Vertical intent takes priority
            if (absDy >= touchSlop && absDx <= absDy * 2f) return

            // Not yet horizontal enough — keep waiting
            if (absDx < minHorizontalStartPx) {
                // Keep waiting only while no one else consumed this pointer (Final pass)
                val finalChange = this
                    .awaitPointerEvent(PointerEventPass.Final)
                    .changes.firstOrNull { it.id == trackingPointerId }
                // The Final pass shows the same event after every other handler has seen it, so a
                // claim made by a parent or sibling stops detection here.
                if (finalChange != null && !finalChange.isConsumed) continue else return
            }

            // Intent is horizontal. Check direction constraints before committing.
            if (absDx <= absDy * 2f) return

            // From Rest a rightward swipe (positive dx) is never taken, so only leftward drags can
            // start there.
            if (state.currentValue == SwipeAnchor.Rest && accumulatedDx > 0f) return

            // Check anchor bounds validity
            val minAnchor = state.anchors.minAnchor()
            val maxAnchor = state.anchors.maxAnchor()
            // NaN bounds are treated as anchors that are not yet known, so no drag starts.
            if (minAnchor.isNaN() || maxAnchor.isNaN()) return

            // ── We own this gesture ───────────────────────────────────────────
            change.consume()

            // The gesture's deltas stream into a dedicated drag job that moves the state
            // with the finger, clamped to the anchor bounds.
            val deltas = Channel<Float>(capacity = Channel.UNLIMITED)
            // The job runs in the outer scope rather than the pointer scope, so it moves the state
            // while this loop keeps reading events.
            val swipeJob = scope.launch {
                state.anchoredDrag(MutatePriority.UserInput) { _ ->
                    for (dx in deltas) {
                        // A NaN offset counts as 0. For example, with offset -40, dx -30 and
                        // bounds [-100, 0], the state is dragged to -70.
                        val current = if (state.offset.isNaN()) 0f else state.offset
                        dragTo((current + dx).coerceIn(minAnchor, maxAnchor))
                    }
                }
            }
            // The distance already travelled during detection is sent first, so the content
            // catches up with the finger. Unlimited capacity means trySend succeeds while the
            // channel is open.
            deltas.trySend(accumulatedDx)

            try {
                // ── Drain remaining pointer events as they arrive ─────────────
                while (true) {
                    val moveEvent = awaitPointerEvent()
                    val moveChange = moveEvent.changes
                        .firstOrNull { it.id == trackingPointerId } ?: break
                    if (moveChange.changedToUpIgnoreConsumed()) break

                    val dx = moveChange.positionChange().x
                    // Events with no horizontal movement are skipped and left unconsumed.
                    if (dx == 0f) continue
                    moveChange.consume()
                    deltas.trySend(dx)
                }
            } finally {
                // Finished or failed: end the drag job's input and queue it for settling.
                deltas.close()
                // Doing this in finally means a cancelled pointer scope still hands the job over
                // for settling. Closing deltas first lets the job's loop finish, so join returns.
                finishedDrags.trySend(swipeJob)
            }
            return
        }
    }
}

/**
 * The swipe row's drag loop: [SettleAfterDrag] runs beside it and settles after each drag, and
 * every gesture goes through a [HorizontalDragDetector] that queues its finished drag job.
 */
internal suspend fun PointerInputScope.trackHorizontalDrag(
    state: AnchoredDraggableState<SwipeAnchor>,
    reduced: Boolean,
    touchSlop: Float,
    minHorizontalStartPx: Float,
): Unit = coroutineScope {
    val finishedDrags = Channel<Job>(capacity = Channel.UNLIMITED)
    launch { SettleAfterDrag(finishedDrags, state, reduced)(this) }
    val detector = HorizontalDragDetector(touchSlop, minHorizontalStartPx, state, this, finishedDrags)
    awaitEachGesture { with(detector) { invoke() } }
}
