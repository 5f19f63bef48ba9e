/*
 * A composable Modifier extension plays a one-shot celebration over a card. A single
 * LaunchedEffect keyed on playId runs a frame clock and writes elapsed milliseconds into shared
 * state. A graphicsLayer shake and a drawWithContent pass both read that value, so the tick, stamp
 * and confetti share one timeline. The loop stops once elapsed reaches the longest confetti
 * duration, and then onFinished runs. With reduced motion the effect calls onFinished at once and
 * the modifier comes back unchanged.
 */
package com.cyvador.bubbook.ui.vaccine

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.ui.components.sketch.StrokePathCache
import com.cyvador.bubbook.ui.components.sketch.confettiPieces
import com.cyvador.bubbook.ui.components.sketch.drawCachedStroke
import com.cyvador.bubbook.ui.components.sketch.drawConfetti
import com.cyvador.bubbook.ui.components.sketch.handTickPath
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion

import kotlinx.coroutines.isActive

/**
 * 接种完成庆祝覆层：打勾划出 + 印章文字 + 小彩纸碎 + 父卡抖动。
 * 通过 drawWithContent 绘制，不改父层几何。
 * reduce-motion：完全关闭（Modifier 恒等 + 立即 onFinished）。
 */
@Composable
fun Modifier.vaccineCelebrate(
    playId: Int,
    origin: Offset,
    stampText: String,
    onFinished: () -> Unit,
): Modifier {
    // playId also keys the remembered pieces and elapsed state, so a new positive id restarts
    // everything from zero; zero or a negative id throws IllegalStateException.
    check(playId > 0) { "接种庆祝 playId 必须大于 0" }
    val reduceMotion = LocalReducedMotion.current
    val palette = LocalAppPalette.current
    // 碎纸片按 playId 派生。
    val pieces = remember(playId) { confettiPieces(playId) }
    // This state is reset to 0 whenever playId changes, and it is read only inside the
    // graphicsLayer and drawWithContent lambdas, so each frame's write reaches those layer and
    // draw blocks.
    val elapsedMs = remember(playId) { mutableLongStateOf(0L) }
    // 打勾路径缓存，按尺寸生成。
    val tickCache = remember {
        // Remembered without keys, so one cache serves every play; each draw calls sync with the
        // current tick size.
        StrokePathCache { size -> handTickPath(size) }
    }
    // 测量印章文字（文字或颜色变化时重新测量）。
    val textMeasurer = rememberTextMeasurer()
    val stampLayout = remember(stampText, palette.sage) {
        textMeasurer.measure(
            stampText,
            TextStyle(
                color = palette.sage,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
    // 彩纸色块颜色取自主题调色板。
    val confettiColors = remember(palette) {
        listOf(palette.coral, palette.indigo, palette.mustard, palette.sage, palette.blush)
    }

    // Because reduceMotion is a key, switching it on mid-animation relaunches the effect, which
    // then finishes immediately.
    LaunchedEffect(playId, reduceMotion) {
        if (reduceMotion) {
            onFinished()
            return@LaunchedEffect
        }
        // 动画时长取碎纸片中最长的 durationMs。
        val totalMs = pieces.maxOf { it.durationMs }.toLong()
        // Zero means no frame has arrived yet, and the first frame's timestamp becomes the origin;
        // frames at 5_000_000_000 and 5_016_000_000 ns give 0 and 16 ms.
        var firstFrameNanos = 0L
        while (isActive) {
            withFrameNanos { frameTimeNanos ->
                if (firstFrameNanos == 0L) firstFrameNanos = frameTimeNanos
                elapsedMs.longValue = (frameTimeNanos - firstFrameNanos) / 1_000_000L
            }
            // Checked after each frame write, so the last published elapsed value is at least
            // totalMs.
            if (elapsedMs.longValue >= totalMs) break
        }
        onFinished()
    }

    // The effect above has already queued onFinished, and no layer or draw hook is attached.
    if (reduceMotion) return this
    return this
        // 父卡抖动：450ms 起，240ms 内平移。
        .graphicsLayer {
            val t = AppMotion.span(elapsedMs.longValue.toFloat(), 450, 240, LinearEasing)
            translationX = AppMotion.shakeX(t).dp.toPx()
            translationY = AppMotion.shakeY(t).dp.toPx()
        }
        .drawWithContent {
            drawContent()
            val t = elapsedMs.longValue.toFloat()
            // An unspecified origin falls back to the centre, so a 300×120 px card anchors at
            // (150, 60).
            val anchor = if (origin == Offset.Unspecified) {
                Offset(size.width / 2f, size.height / 2f)
            } else {
                origin
            }

            // 打勾划出：100ms 起，320ms 内完成，位于锚点左侧。
            val tickSpan = AppMotion.span(t, 100, 320, AppMotion.cssEaseOut)
            val tickSizePx = 26.dp.toPx()
            tickCache.sync(Size(tickSizePx, tickSizePx))
            // The 26dp box's right edge sits 8dp left of the anchor, and its top sits 13dp above
            // the anchor, which centres it vertically.
            val tickTopLeft = Offset(
                anchor.x - tickSizePx - 8.dp.toPx(),
                anchor.y - tickSizePx / 2f,
            )
            // The cached path is drawn relative to its box origin, so the canvas is shifted to
            // tickTopLeft first.
            translate(tickTopLeft.x, tickTopLeft.y) {
                drawCachedStroke(
                    progress = tickSpan,
                    cache = tickCache,
                    color = palette.coral,
                    stroke = Stroke(2.6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }

            // 印章：250ms 起，480ms 内完成缩放、旋转与透明度动画。
            val stampSpan = AppMotion.span(t, 250, 480, LinearEasing)
            val sc = AppMotion.stampScale(stampSpan)
            val a = AppMotion.stampAlpha(stampSpan)
            // Text drawing is skipped while the stamp is fully transparent or scaled to nothing.
            if (a > 0f && sc > 0f) {
                val cx = anchor.x + 36.dp.toPx()
                val cy = anchor.y
                val rot = AppMotion.stampRotation(stampSpan)
                // Rotation and scale both pivot on the stamp centre, 36dp right of the anchor. The
                // text's top-left is offset by half its measured size so the text stays centred on
                // that point.
                withTransform({ rotate(rot, Offset(cx, cy)) }) {
                    withTransform({ scale(sc, sc, Offset(cx, cy)) }) {
                        drawText(
                            textLayoutResult = stampLayout,
                            topLeft = Offset(cx - stampLayout.size.width / 2f, cy - stampLayout.size.height / 2f),
                            alpha = a,
                        )
                    }
                }
            }

            // 小彩纸碎。
            drawConfetti(pieces, confettiColors, elapsedMs.longValue, anchor)
        }
        .graphicsLayer()
}

/**
 * 标记按钮的庆祝序列：震一下、按钮压下回弹，再点亮庆祝覆层（burst = 1）并标记。
 * launching 在整个序列里为 true，挡住连点；finally 里复位，取消时也不会卡住按钮。
 */
suspend fun playCelebration(
    scale: Animatable<Float, *>,
    haptic: HapticFeedback,
    onMark: () -> Unit,
    setLaunching: (Boolean) -> Unit,
    setBurst: (Int) -> Unit,
) {
    setLaunching(true)
    try {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        scale.animateTo(0.92f, tween(durationMillis = 90))
        scale.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy))
        setBurst(1)
        onMark()
    } finally {
        setLaunching(false)
    }
}
