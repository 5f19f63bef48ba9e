/*
 * Handles one touch sequence on the timer overlay ball: it waits for a press and tracks the drag.
 * If the slop was crossed, the ball snaps to an edge; otherwise it expands.
 */
package com.cyvador.bubbook.ui.feed

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.hypot

/**
 * 计时器小窗球的触摸手势：累计位移超过 [touchSlopPx] 即随手指移动，松手贴边；否则视为轻点并展开。
 */
internal suspend fun AwaitPointerEventScope.timerOverlayBallGesture(
    service: FeedOverlayService,
    key: String,
    touchSlopPx: Float,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var totalDistance = 0f
    var moved = false
    drag(down.id) { change ->
        val dx = change.positionChange().x
        val dy = change.positionChange().y
        if (dx != 0f || dy != 0f) {
            // This sums path length, not net displacement: 6px right then 6px left totals 12px,
            // which crosses a 10px slop.
            totalDistance += hypot(dx, dy)
            if (totalDistance > touchSlopPx) {
                moved = true
                change.consume()
                service.moveBallBy(key, dx, dy)
            }
        }
    }
    if (moved) service.snapBallToEdge(key) else service.expand(key)
}
