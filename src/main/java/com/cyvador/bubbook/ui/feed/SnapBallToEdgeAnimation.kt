/*
 * Runs a 200 ms ValueAnimator from start to targetX inside a suspending call, handing every frame
 * to SnapBallUpdateListener with the slot and service. animate() resumes when
 * SnapBallAnimatorListener resumes the continuation, or ends by cancellation.
 */
package com.cyvador.bubbook.ui.feed

import android.animation.ValueAnimator
import kotlinx.coroutines.suspendCancellableCoroutine

class SnapBallToEdgeAnimation(
    private val start: Float,
    private val targetX: Float,
    private val slot: FeedOverlayService.BallSlot,
    private val service: FeedOverlayService
) {

    suspend fun animate() {
        suspendCancellableCoroutine<Unit> { continuation ->

            val animator = ValueAnimator.ofFloat(start, targetX).apply {
                duration = 200L
                addUpdateListener(
                    SnapBallUpdateListener(slot, service)
                )
            }

            animator.addListener(SnapBallAnimatorListener(continuation))

            animator.start()

            // Registered after start(), so cancelling the coroutine reaches the animator that is
            // already running.
            continuation.invokeOnCancellation(SnapBallCancelHandler(animator))
        }
    }
}
