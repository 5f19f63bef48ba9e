/*
 * Draws the leading part of a cached path, from its start up to the fraction progress of its total
 * arc length. It reuses the cache's segment path, so nothing is allocated per call. For partial
 * progress, the cache must have been synced first, or the zero length fails the check.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * 沿 [cache] 持有的描边，把 [progress] ∈ [0, 1] 对应的弧长段画出来。
 */
fun DrawScope.drawCachedStroke(
    cache: StrokePathCache,
    progress: Float,
    color: Color,
    stroke: Stroke,
    alpha: Float = 1f,
) {
    if (progress <= 0f || alpha <= 0f) return
    if (progress >= 1f) {
        if (alpha >= 1f) {
            drawPath(path = cache.path, color = color, style = stroke)
        } else {
            drawPath(path = cache.path, color = color, alpha = alpha, style = stroke)
        }
        return
    }
    val total = cache.measure.length
    check(total > 0f) { "描边路径长度为 0" }
    cache.segment.rewind()
    // For example, a length of 200 with progress 0.25 gives end 50, so only the first 50 units are
    // drawn.
    val end = total * progress.coerceAtMost(1f)
    val ok = cache.measure.getSegment(
        startDistance = 0f,
        stopDistance = end,
        destination = cache.segment,
        startWithMoveTo = true,
    )
    check(ok) { "描边截取失败" }
    if (alpha >= 1f) {
        drawPath(path = cache.segment, color = color, style = stroke)
    } else {
        drawPath(path = cache.segment, color = color, alpha = alpha, style = stroke)
    }
}
