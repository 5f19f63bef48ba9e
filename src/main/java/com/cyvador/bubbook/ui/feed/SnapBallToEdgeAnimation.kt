/*
 * Runs a 200 ms ValueAnimator from start to targetX inside a suspending call, handing every frame
 * to SnapBallUpdateListener with the slot and service. animate() resumes when
 * SnapBallAnimatorListener resumes the continuation, or ends by cancellation.
 */
package com.cyvador.bubbook.ui.feed

import android.animation.Animator
import android.animation.ValueAnimator
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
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

/** 每帧把球的 x 写回窗口。 */
class SnapBallUpdateListener(
    private val slot: FeedOverlayService.BallSlot,
    private val service: FeedOverlayService
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        slot.params.x = (animation.animatedValue as Float).toInt()
        service.applySlot(slot)
    }
}

/** 动画结束（或被取消）时让挂起的 animate() 继续。 */
class SnapBallAnimatorListener(private val continuation: CancellableContinuation<Unit>) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) = Unit
    override fun onAnimationEnd(animation: Animator) {
        if (continuation.isActive) continuation.resume(Unit)
    }
    override fun onAnimationCancel(animation: Animator) = Unit
    override fun onAnimationRepeat(animation: Animator) = Unit
}

/** 协程取消时停下动画。 */
class SnapBallCancelHandler(private val animator: ValueAnimator) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        animator.cancel()
    }
}
