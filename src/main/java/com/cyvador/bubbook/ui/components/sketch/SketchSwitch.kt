/*
 * Draws a hand-drawn style toggle: a 48×44 dp touch box centres a 46×26 dp canvas that paints a
 * wobbly track, an optional sage fill and a circular knob. Three animated values drive each frame:
 * the knob's x offset, the fill's alpha and a squash pulse tied to `checked`. The reduced-motion
 * flag is passed to `AppMotion.spec` for both tweens. A tap goes through `toggleable`, which
 * reports the flipped value to `onCheckedChange`; the caller must pass it back as `checked` before
 * anything moves.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion

/**
 * 手绘风格开关：轨道为 WobbleShape，外框 1.6.dp ink 笔触。
 * - 未选中：轨道空心描边，knob 为 16.dp surface 色圆形 + ink 1.6.dp 边，位于左侧。
 * - 选中：轨道 sage 填充 + ink 笔触，knob 平移到右侧；切换时 knob 绕自身中心做 squash 回弹。
 *
 * reduced-motion：动画规格由 AppMotion.spec 决定。
 * 触控区域 48.dp × 44.dp，禁用时整体透明度 0.4。
 */
@Composable
fun SketchSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val palette = LocalAppPalette.current
    val reducedMotion = LocalReducedMotion.current
    val knobSize = 16.dp
    // The left edge moves between 5.dp and 25.dp. With a 46.dp canvas and a 16.dp knob, the right
    // position ends at 41.dp, leaving the same 5.dp margin on both sides.
    val knobOffset by animateDpAsState(
        targetValue = if (checked) 25.dp else 5.dp,
        animationSpec = AppMotion.spec(
            reducedMotion = reducedMotion,
            normal = AppMotion.switchSlide(),
        ),
        label = "switchKnob",
    )
    // This runs from 0 to 1 and is used directly as the fill's alpha, so the sage fill fades in
    // and out instead of switching.
    val fill by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = AppMotion.spec(
            reducedMotion = reducedMotion,
            normal = AppMotion.effectsDefault(),
        ),
        label = "switchFill",
    )
    // The pulse is keyed on `checked`. Its value is read only inside the draw block, where it
    // becomes the knob's squash scale.
    val squashPulse = rememberSquashPulse(key = checked, durationMillis = 340)
    // Because `remember` has no keys, the same shape instance, with its fixed seed, is reused on
    // every recomposition.
    val shape = remember { WobbleShape(cornerRadius = 13.dp, seed = 31) }
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .size(width = 48.dp, height = 44.dp)
            .graphicsLayer {
                // Applying alpha at the layer fades everything below it, so the track, fill and
                // knob all dim together when disabled.
                this.alpha = if (enabled) 1f else 0.4f
            }
            .toggleable(
                value = checked,
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            )
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(width = 46.dp, height = 26.dp)) {
            val strokeWidthPx = 1.6.dp.toPx()
            val outline = shape.createOutline(size, layoutDirection, this)
            // This cast requires `WobbleShape` to return a generic path outline; any other
            // `Outline` type would throw `ClassCastException` here.
            val path = (outline as Outline.Generic).path
            // When fully unchecked (`fill` is 0), the fill pass is skipped.
            if (fill > 0f) {
                drawPath(path = path, color = palette.sage, alpha = fill)
            }
            // The ink stroke is drawn after the fill so the outline stays on top of it.
            drawPath(
                path = path,
                color = palette.ink,
                style = Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            // knob：水平平移，squash 绕自身中心缩放（AppMotion.squash*）。
            val knobSizePx = knobSize.toPx()
            // This centres the knob vertically: (26 − 16) / 2 gives a 5.dp top offset.
            val knobY = (size.height - knobSizePx) / 2f
            val knobXPx = knobOffset.toPx()
            // The squash transform scales around this point, so the knob keeps its position while
            // its shape changes.
            val knobCenter = Offset(
                x = knobXPx + knobSizePx / 2f,
                y = knobY + knobSizePx / 2f,
            )
            val pulse = squashPulse.value
            val scaleX = AppMotion.squashScaleX(pulse)
            val scaleY = AppMotion.squashScaleY(pulse)
            // Only apply the transform when the squash actually changes the knob.
            val shouldScale = scaleX != 1f || scaleY != 1f
            // A local helper, so both branches draw the same surface disc under a 1.6.dp ink ring.
            fun DrawScope.drawKnob() {
                drawCircle(color = palette.surface, radius = knobSizePx / 2f, center = knobCenter)
                drawCircle(
                    color = palette.ink,
                    radius = knobSizePx / 2f,
                    center = knobCenter,
                    style = Stroke(width = strokeWidthPx),
                )
            }
            if (shouldScale) {
                withTransform({
                    // The scale is anchored at `knobCenter`; scaling from the canvas origin would
                    // push the knob toward the top-left.
                    scale(scaleX, scaleY, knobCenter)
                }) {
                    drawKnob()
                }
            } else {
                drawKnob()
            }
        }
    }
}
