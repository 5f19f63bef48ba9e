/*
 * Draws a short confetti burst over a composable and reports when it ends. confettiPieces derives
 * a fixed set of 28 pieces from playId, and confettiBurst remembers them per playId. A
 * LaunchedEffect counts elapsed milliseconds from frame timestamps into a state that
 * drawWithContent reads, so each frame redraws through drawConfetti. When reduced motion is on,
 * nothing is drawn and onFinished runs at once.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import kotlinx.coroutines.isActive
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * 按 playId 生成本回合固定的碎纸集合（同一 playId 结果相同）。
 * 起飞方向在正上方附近随机，重力把它拽回，落点略散。
 */
internal fun confettiPieces(playId: Int): List<ConfettiPiece> {
    check(playId > 0) { "彩纸 playId 必须大于 0" }
    // Seeding Random with playId makes every call with the same playId yield identical sizes,
    // angles and timings.
    val rng = Random(playId)
    return List(28) { index ->
        val widthDp = rng.nextFloat() * 5f + 5f
        // Width falls in 5 to 10 dp and height is 1 to 2 times that, so a 6 dp piece is 6 to 12 dp
        // tall.
        val heightDp = widthDp * (rng.nextFloat() + 1f)
        // 以正上方（-π/2）为中心、左右各散开约 1.2 弧度
        val angle = ((rng.nextFloat() - 0.5f) * 2.4 - PI / 2).toFloat()
        // Distance is 110 to 260 dp, split by cos and sin into dx and up; with angle -π/2 all of
        // it goes into up.
        val range = rng.nextFloat() * 150f + 110f
        // Index modulo 5 cycles the five colors, and index modulo 4 makes pieces 0, 4, …, 24
        // circles, 7 of 28.
        ConfettiPiece(
            colorIndex = index % 5,
            widthDp = widthDp,
            heightDp = heightDp,
            circle = index % 4 == 0,
            dx = cos(angle) * range,
            up = sin(angle) * range,
            drop = rng.nextFloat() * 120f + 300f,
            rot = (rng.nextFloat() - 0.5f) * 900f,
            durationMs = (rng.nextFloat() * 450).toInt() + 1100,
        )
    }
}

/**
 * 一帧彩纸：按回合内进度算每片的位置/旋转/缩放/透明度。
 * [origin] 彩纸出生原点，彩纸从那里飞出去。
 */
internal fun DrawScope.drawConfetti(
    pieces: List<ConfettiPiece>,
    colors: List<Color>,
    elapsedMs: Long,
    origin: Offset,
) {
    // colorIndex reaches 4, so fewer than five colors would index out of range.
    check(colors.size == 5) {
        "彩纸要四套色加 blush，实际 ${colors.size}"
    }
    pieces.forEach { piece ->
        val progress = elapsedMs.toFloat() / piece.durationMs
        // Each piece stops drawing after its own duration, e.g. at 1200 ms a 1100 ms piece is gone
        // while a 1500 ms one stays.
        if (progress >= 1f) return@forEach
        val x = origin.x + AppMotion.confettiX(progress, piece.dx).dp.toPx()
        val y = origin.y + AppMotion.confettiY(progress, piece.up, piece.drop).dp.toPx()
        val rotation = AppMotion.confettiSpin(progress, piece.rot)
        val scale = AppMotion.confettiScale(progress)
        val flip = AppMotion.confettiFlip(progress, piece.rot)
        val alpha = AppMotion.confettiAlpha(progress)
        if (alpha <= 0f) return@forEach
        val sizeX = piece.widthDp.dp.toPx()
        val sizeY = piece.heightDp.dp.toPx()
        val color = colors[piece.colorIndex]
        rotate(degrees = rotation, pivot = Offset(x, y)) {
            // Flip scales only Y, so the piece appears to turn over around its horizontal axis.
            scale(scaleX = scale, scaleY = flip * scale, pivot = Offset(x, y)) {
                if (piece.circle) {
                    // Circles use only the width as diameter; heightDp is ignored.
                    drawCircle(color = color, radius = sizeX / 2f, center = Offset(x, y), alpha = alpha)
                } else {
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(x - sizeX / 2f, y - sizeY / 2f),
                        size = Size(sizeX, sizeY),
                        cornerRadius = CornerRadius(1.dp.toPx(), 1.dp.toPx()),
                        alpha = alpha,
                    )
                }
            }
        }
    }
}

/**
 * 彩纸爆一下的叠加层，播完回调 [onFinished]；减少动效时直接回调、不绘制。
 * [origin] 彩纸出生原点，缺省时退化为组件中心。
 */
@Composable
fun Modifier.confettiBurst(
    playId: Int,
    origin: Offset = Offset.Unspecified,
    onFinished: () -> Unit,
): Modifier {
    check(playId > 0) { "彩纸 playId 必须大于 0" }
    val reduced = LocalReducedMotion.current
    val pieces = remember(playId) { confettiPieces(playId) }
    // Remembered by playId, so a new playId starts again from 0 ms.
    val elapsedMs = remember(playId) { mutableLongStateOf(0L) }
    val palette = LocalAppPalette.current
    val colors = remember(palette) {
        listOf(palette.coral, palette.indigo, palette.mustard, palette.sage, palette.blush)
    }
    LaunchedEffect(playId, reduced) {
        if (reduced) {
            onFinished()
            return@LaunchedEffect
        }
        // The loop runs until the slowest piece ends, at most 1549 ms.
        val total = pieces.maxOf { it.durationMs }.toLong()
        var start = 0L
        while (isActive) {
            withFrameNanos { frameTime ->
                if (start == 0L) start = frameTime
                elapsedMs.longValue = (frameTime - start) / 1_000_000L
            }
            // Checked after the frame so the final frame is written before onFinished.
            if (elapsedMs.longValue >= total) break
        }
        onFinished()
    }
    // Reduced motion returns the modifier unchanged, adding no drawing layer.
    if (reduced) return this
    return drawWithContent {
        drawContent()
        // An unspecified origin falls back to the center of the drawn area.
        val burstOrigin = if (origin == Offset.Unspecified) Offset(size.width / 2f, size.height / 2f) else origin
        drawConfetti(pieces, colors, elapsedMs.longValue, burstOrigin)
    }.graphicsLayer()
}
