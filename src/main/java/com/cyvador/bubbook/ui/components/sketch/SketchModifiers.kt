/*
 * Two Compose modifiers that paint behind their content. sketchCard caches a WobbleShape by wobble
 * and seed, turns it into a path each draw, fills and strokes that path, and hands the drawing to
 * a Boil when one exists. highlighter runs an Animatable from 0 to 1 in a LaunchedEffect keyed on
 * the reduced-motion setting. Each of its draws clips a slightly rotated rounded bar near the
 * element's bottom to the current progress.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.ui.theme.LocalReducedMotion

import kotlinx.coroutines.delay

/**
 * 手绘卡片 modifier：填充 + 手绘轮廓。
 * @param wobble 抖动强度
 * @param seed   随机种子，同 seed 轮廓稳定
 * @param boilEnabled true 时轮廓通过 Boil 像「沸腾」般动态重绘；false 为静态（默认）
 */
@Composable
fun Modifier.sketchCard(
    fillColor: Color,
    strokeColor: Color,
    wobble: Dp,
    seed: Int,
    strokeWidth: Dp = 1.6.dp,
    boilEnabled: Boolean = false,
): Modifier {
    // Keyed on wobble and seed, so the same pair keeps the same outline across recompositions and
    // only a change to either builds a new shape.
    val shape = remember(wobble, seed) { WobbleShape(wobble, seed) }
    val boil = rememberBoil(boilEnabled)
    return this.drawBehind {
        // The cast requires the shape to return a path outline; any other Outline kind throws
        // ClassCastException during drawing.
        val genericOutline = shape.createOutline(size, layoutDirection, this) as Outline.Generic
        val outlinePath = genericOutline.path

        // Fill is drawn before stroke so the stroke sits over the fill's edge; it is wrapped as a
        // lambda so Boil can invoke it inside its own drawing.
        val drawContent: DrawScope.() -> Unit = {
            drawPath(path = outlinePath, color = fillColor)
            drawPath(
                path = outlinePath,
                color = strokeColor,
                style = Stroke(
                    width = strokeWidth.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )
        }
        // With a null boil the content is drawn once, statically.
        if (boil != null) boil.draw(this, drawContent) else drawContent()
    }
}

/**
 * 荧光笔扫过一遍的动效 modifier。
 * 在元素底部留出荧光笔区域，向右 clip 展现 0→1 进度，配轻微倾斜增强手绘感。
 * 减弱动态时直接呈现为终态。
 * @param delayMillis 入场动效启动前的延迟；减弱动态时忽略
 */
@Composable
fun Modifier.highlighter(
    color: Color,
    delayMillis: Int = 0,
    durationMillis: Int = 450,
    easing: Easing = FastOutSlowInEasing,
): Modifier {
    // Both checks throw IllegalStateException at composition, so a negative delay or a zero
    // duration never reaches the animation.
    check(delayMillis >= 0) { "荧光笔延迟不能为负" }
    check(durationMillis > 0) { "荧光笔时长必须大于 0" }
    val reducedMotion = LocalReducedMotion.current
    val swipe = remember { Animatable(if (reducedMotion) 1f else 0f) }
    // A change to the setting restarts this effect: reduced motion jumps to full, otherwise
    // snapTo(0f) empties the bar and the sweep replays.
    LaunchedEffect(reducedMotion) {
        if (reducedMotion) {
            swipe.snapTo(1f)
        } else {
            swipe.snapTo(0f)
            if (delayMillis > 0) delay(delayMillis.toLong())
            swipe.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = durationMillis,
                    easing = easing,
                ),
            )
        }
    }
    return this.drawBehind {
        val rowHeight = 8.dp.toPx()
        val sidePad = 4.dp.toPx()
        val underlineGap = 1.dp.toPx()
        val corner = 3.dp.toPx()
        // Example at density 1 with a 40px-high element: top = 40 - 1 - 8 = 31, so the bar spans
        // 31 to 39.
        val top = size.height - underlineGap - rowHeight
        val progress = swipe.value
        val pivot = Offset(size.width / 2f, top + rowHeight / 2f)
        val drawSwipe = {
            drawRoundRect(
                color = color,
                topLeft = Offset(-sidePad, top),
                size = Size(size.width + sidePad * 2, rowHeight),
                cornerRadius = CornerRadius(corner, corner),
            )
        }
        // The whole bar tilts by -2 degrees around its own centre.
        withTransform({ rotate(-2f, pivot = pivot) }) {
            if (progress >= 1f) {
                drawSwipe()
            } else {
                // Example: width 100, sidePad 4, progress 0.5 gives right = 108 * 0.5 - 4 = 50,
                // which reveals the bar's left half.
                withTransform({
                    clipRect(
                        left = -sidePad,
                        top = top,
                        right = (size.width + sidePad * 2) * progress.coerceIn(0f, 1f) - sidePad,
                        bottom = top + rowHeight,
                    )
                }) { drawSwipe() }
            }
        }
    }
}
