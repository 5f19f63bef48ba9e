/*
 * Draws night-only ambient effects (a breathing lamp glow, drifting fireflies and rising "z"
 * glyphs) from one shared per-frame clock. ProvideNightClock runs a frame loop that writes the
 * current frame time into a single remembered NightClock. It exposes that clock through
 * LocalNightClock only when the palette is night, reduced motion is off and the first frame has
 * passed; otherwise consumers read null. Each effect modifier reads clock.nanos inside its draw
 * lambda, converts it to milliseconds and turns that into a phase for its own cycle, so only
 * drawing follows the ticks. lampGlow and nightFireflies must sit under ProvideNightClock, while
 * sleepZzz takes its clock as a parameter.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import com.cyvador.bubbook.ui.theme.rememberUiStarted
import kotlinx.coroutines.isActive

/** 夜间环境时钟 —— 只在夜间且未 reduced 时随帧走的 LaunchedEffect 时钟，
 *  透传给小夜灯光晕、萤火虫这些夜间环境原语。
 *
 *  日间 / reduced / 冷启动闸门时不安装，消费方读 null 即不绘制。 */
val LocalNightClock = staticCompositionLocalOf<NightClock?> { null }

/** 在根处按当前主题 + 无障碍状态安装夜间环境时钟。[afterFirstFrame] 为假时
 *  （冷启动第一帧）提供 null，时钟不走。 */
@Composable
fun ProvideNightClock(content: @Composable () -> Unit) {
    // One clock instance survives recompositions, so the loop and every consumer share the same
    // object whenever it is provided.
    val clock = remember { NightClock() }
    val reduced = LocalReducedMotion.current
    val afterFirstFrame = rememberUiStarted()
    val dynamic = LocalAppPalette.current.night && !reduced && afterFirstFrame
    // The effect is keyed on dynamic, so a change cancels the running loop and starts a new one; a
    // false key returns at once and leaves the clock stopped.
    LaunchedEffect(dynamic) {
        if (!dynamic) return@LaunchedEffect
        // Each pass suspends until the next frame and stores that frame's time in nanoseconds; the
        // loop ends when the effect is cancelled.
        while (isActive) withFrameNanos { clock.nanos.longValue = it }
    }
    // 不动态时给 null，消费方不绘制
    CompositionLocalProvider(LocalNightClock provides clock.takeIf { dynamic }, content = content)
}

/** 小夜灯光晕 —— 柔暖辉光（lamp 色放射洇开），4.2s 一轮呼吸（缩放 + 透明度）。
 *  装饰层。无 [LocalNightClock] 时 no-op。 */
@Composable
fun Modifier.lampGlow(): Modifier {
    val clock = LocalNightClock.current ?: return this
    val lamp = LocalAppPalette.current.lamp
    return this
        .drawBehind {
            // Nanoseconds become milliseconds here; the modulo below then maps them into one 4200
            // ms breath.
            val ms = clock.nanos.longValue / 1_000_000L
            // Example: ms = 6300 gives 6300 % 4200 = 2100, so p = 0.5.
            val p = (ms % 4200) / 4200f
            // The same phase drives the gradient radius and the circle radius, so the glow scales
            // as a whole around the centre.
            val radius = AppMotion.breatheScale(p) * 70.dp.toPx()
            drawCircle(
                brush = Brush.radialGradient(
                    0f to lamp.copy(alpha = 0.38f),
                    0.65f to lamp.copy(alpha = 0f),
                    1f to Color.Transparent,
                    center = center,
                    radius = radius,
                ),
                radius = radius,
                center = center,
                alpha = AppMotion.breatheAlpha(p),
            )
        }
        .graphicsLayer()
}

/** 萤火虫 —— 4 只暖金小点，各飞各的慢漂与闪烁节。
 *  无 [LocalNightClock] 时抛出异常，只应在夜间时钟下挂。纯氛围。 */
@Composable
fun Modifier.nightFireflies(): Modifier {
    // Unlike lampGlow, a missing clock throws here instead of returning the modifier unchanged.
    val clock = LocalNightClock.current ?: error("\u8424\u706b\u53ea\u5728\u591c\u95f4\u65f6\u949f\u4e0b\u6302")
    val gold = LocalAppPalette.current.lamp
    // With no keys, the specs are built once and kept for this composition.
    val fireflies = remember {
        listOf(
            FireflySpec(0.7692308f, 0.1421801f, 11000, 2600, -20f, 14f, -6f, 30f, -30f, 10f),
            FireflySpec(0.23076923f, 0.6161137f, 9000, 3100, 16f, -12f, 30f, 4f, 12f, -24f),
            FireflySpec(0.8717949f, 0.7227488f, 13000, 2200, -14f, -20f, -28f, -6f, -8f, -30f),
            FireflySpec(0.53846157f, 0.09478673f, 10000, 3600, 12f, 10f, -10f, 22f, 20f, 6f),
        )
    }
    val dot = Color(0xFFF3DDB0)
    return this
        .drawWithContent {
            drawContent()
            // Content is drawn first, so the fireflies paint on top of it.
            val ms = clock.nanos.longValue / 1_000_000L
            fireflies.forEach { f ->
                val fx = alternatePhase(ms, f.driftMs)
                val dx = AppMotion.drift(fx, 0f, f.ax, f.bx, f.cx).dp.toPx()
                val dy = AppMotion.drift(fx, 0f, f.ay, f.by, f.cy).dp.toPx()
                // The flicker phase runs on its own period in [0, 1), so flicker and drift drift
                // out of step over time.
                val fl = (ms % f.flickerMs) / f.flickerMs.toFloat()
                val alpha = AppMotion.flickerAlpha(fl)
                // The base position is a fraction of the drawn size, and the drift is added in
                // pixels.
                val center = Offset(size.width * f.xFrac + dx, size.height * f.yFrac + dy)
                // A wide translucent halo is drawn first, and the small core dot is painted over
                // it with the same flicker alpha.
                drawCircle(gold.copy(alpha = 0.55f), 11.dp.toPx(), center, alpha = alpha)
                drawCircle(dot, 2.5f.dp.toPx(), center, alpha = alpha)
            }
        }
        .graphicsLayer()
}

/** 萤火虫的渲染常量：位置（占屏比）/ 漂移周期 / 闪烁节 / 漂移幅度。 */
private class FireflySpec(
    val xFrac: Float,
    val yFrac: Float,
    val driftMs: Int,
    val flickerMs: Int,
    val ax: Float, val ay: Float,
    val bx: Float, val by: Float,
    val cx: Float, val cy: Float,
)

/** 乒乓相位 triangle(t)：0→1→0→…，用于往返方向的漂移。 */
private fun alternatePhase(ms: Long, periodMs: Int): Float {
    /**
     * A non-positive period would otherwise make the modulo and division below invalid, so check
     * throws IllegalStateException.
     */
    check(periodMs > 0) { "\u8424\u706b\u5468\u671f\u5fc5\u987b\u5927\u4e8e 0" }
    /**
     * t covers [0, 2) across a double period; values past 1 fold back so the result rises and then
     * falls.
     */
    val t = (ms % (2L * periodMs)) / periodMs.toFloat()
    return if (t <= 1f) t else 2f - t
}

/** Zzz —— "z" 依次升起淡出（3 个错峰 0.9s，2.7s 一轮）。
 *  这里只画 z 字本身：斜体、位移、缩放 + 倾斜、淡出（各值见 [AppMotion]）。 */
@Composable
fun Modifier.sleepZzz(
    clock: NightClock,
    color: Color,
): Modifier {
    val measurer = rememberTextMeasurer()
    // The glyphs are measured again only when the colour or measurer changes; index i uses font
    // size 13, 11 or 15 sp.
    val glyphs = remember(color, measurer) {
        listOf(13, 11, 15).map {
            measurer.measure(
                text = "z",
                style = TextStyle(
                    color = color,
                    fontSize = it.sp,
                    fontStyle = FontStyle.Italic,
                ),
            )
        }
    }
    // 横向落点（宽度比例）
    val xFrac = floatArrayOf(0.62f, 0.72f, 0.55f)
    // 起始高度（dp）：第二颗从最上方升起
    val yFrac = floatArrayOf(4f, 0f, 2f)
    return this
        .drawWithContent {
            drawContent()
            val ms = clock.nanos.longValue / 1_000_000L
            glyphs.forEachIndexed { i, glyph ->
                val cycleMs = (ms - i * 900).takeIf { it >= 0 } ?: return@forEachIndexed
                // Example: ms = 3000 and i = 1 give 2100 / 2700 ≈ 0.778.
                val t = (cycleMs % 2700) / 2700f
                val alpha = AppMotion.zzzAlpha(t)
                // Fully transparent glyphs skip the transform and text drawing entirely.
                if (alpha <= 0f) return@forEachIndexed
                val x = size.width * xFrac[i] + AppMotion.zzzTranslationX(t).dp.toPx()
                // Vertical placement starts from an absolute dp height rather than a fraction of
                // the height.
                val y = yFrac[i].dp.toPx() + AppMotion.zzzTranslationY(t).dp.toPx()
                val scale = AppMotion.zzzScale(t)
                val rotation = AppMotion.zzzRotation(t)
                val pivot = Offset(glyph.size.width / 2f, glyph.size.height / 2f)
                // translate moves the glyph's top-left corner to (x, y), so the pivot is given in
                // the glyph's own coordinates.
                translate(x, y) {
                    // 以字形中心为缩放 / 旋转支点
                    withTransform({
                        scale(scale, scale, pivot)
                        rotate(rotation, pivot)
                    }) {
                        drawText(glyph, alpha = alpha)
                    }
                }
            }
        }
        .graphicsLayer()
}
