/*
 * Splits swipe handling into two coroutines joined by one channel. A launched loop consumes
 * SwipeDragEvent values and works against the anchored state. Meanwhile the pointer loop builds a
 * swipeRevealGesture for each gesture, passing it the same channel, the state and this scope.
 */
package com.cyvador.bubbook.ui.components

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.armWhenHorizontalLoop(
    pointerInput: PointerInputScope,
    state: AnchoredDraggableState<SwipeAnchor>,
    reduced: Boolean,
    touchSlop: Float,
    minHorizontalStartPx: Float,
) {
    // Unlimited capacity means sending into the channel never suspends while waiting for the
    // consumer.
    val dragEvents = Channel<SwipeDragEvent>(capacity = Channel.UNLIMITED)
    // The consumer must start before awaitEachGesture, which suspends for as long as gestures keep
    // arriving.
    launch {
        swipeRevealDragLoop(dragEvents, state, reduced)
    }
    pointerInput.awaitEachGesture(
        swipeRevealGesture(
            touchSlop = touchSlop,
            minHorizontalStartPx = minHorizontalStartPx,
            state = state,
            dragScope = this,
            dragEvents = dragEvents,
        )
    )
}
