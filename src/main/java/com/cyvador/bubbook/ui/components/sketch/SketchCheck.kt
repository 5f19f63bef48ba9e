/*
 * Draws a hand-drawn toggleable checkbox: a wobbly ink square with a coral tick that animates in
 * and out as `checked` changes. A 44dp outer box owns the semantics, the toggle handling and the
 * test tag, and reports taps through `onCheckedChange` without holding any state of its own. A
 * 24dp inner box does all painting in `drawBehind`, reading the progress and pulse values there on
 * every frame. The square is drawn first, optionally scaled about its centre; the tick is then
 * drawn on top with a temporary translation.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * 手绘风格选择框。
 *
 * 语义:
 * - 是可点击语义元素(Role.Checkbox + toggleable 状态);
 * - 命中区域 44dp,视觉方块 24dp;
 * - 不带点击指示(indication = null)。
 *
 * 视觉:
 * - 墨线方框用 [WobbleShape] 画轻晃的圆角方形 + ink 描边;
 * - 打钩用手写 hand-tick Path([handTickPath])做 coral 描边的"写出来"动画。
 *
 * 动画驱动:
 * - 描边进度:[rememberDrawProgress] 封装 tickOn()(checked=true)/ tickOff()(checked=false);
 * - 缩放脉冲:[rememberSquashPulse] + drawBehind 内 AppMotion.squashScaleX/Y 作用到方框墨线。
 */
@Composable
fun SketchCheck(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    testTag: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    // Remembered so the same shape instance is reused across recompositions.
    val wobbleShape = remember { WobbleShape(6.dp, 41) }

    // hand-tick Path 缓存:仅在尺寸变化时重建路径。
    val tickCache = remember { StrokePathCache { size -> handTickPath(size) } }

    // The progress value is read only inside `drawBehind`, where it sets how much of the tick
    // stroke is drawn.
    val drawProgress = rememberDrawProgress(
        checked,
        AppMotion.tickOn(),
        AppMotion.tickOff()
    )

    val squashPulse = rememberSquashPulse(checked, 300, checked)

    // Remembered so the toggleable keeps one interaction source across recompositions; with
    // `indication = null` no press feedback is shown.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier = modifier
            .size(44.dp)
            .semantics { this.contentDescription = contentDescription }
            .toggleable(
                value = checked,
                interactionSource = interactionSource,
                indication = null,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            )
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(24.dp)
                .drawBehind {
                    val outline = wobbleShape.createOutline(size, layoutDirection, this)
                    // Assumes `WobbleShape` returns a `Generic` outline; any other outline type
                    // would throw here on every draw.
                    val path = (outline as Outline.Generic).path
                    val boxStroke = Stroke(
                        width = 1.6.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    )
                    val sx = AppMotion.squashScaleX(squashPulse.value)
                    val sy = AppMotion.squashScaleY(squashPulse.value)
                    // When both scales are exactly 1 the save/transform/restore work is skipped
                    // and the path is drawn directly.
                    val squash = sx != 1f || sy != 1f
                    if (squash) {
                        // 以方框中心为锚点缩放墨线
                        val squashCenter = Offset(size.width / 2f, size.height / 2f)
                        // The `finally` block restores both the canvas state and the draw context
                        // size, so the later tick drawing starts untransformed even if `drawPath`
                        // throws.
                        val savedSize = drawContext.size
                        drawContext.canvas.save()
                        try {
                            drawContext.transform.scale(sx, sy, squashCenter)
                            drawPath(path, color = palette.ink, style = boxStroke)
                        } finally {
                            drawContext.canvas.restore()
                            drawContext.size = savedSize
                        }
                    } else {
                        drawPath(path, color = palette.ink, style = boxStroke)
                    }
                    val progress = drawProgress.value
                    // While unchecked, the tick keeps drawing until progress reaches 0, so the
                    // tick-off animation stays visible; once checked, it draws even at progress 0.
                    if (!checked && progress <= 0f) return@drawBehind
                    // The tick area is 26dp, larger than the 24dp box, so with the offset below it
                    // extends past the box's top-right.
                    val tickSize = Size(26.dp.toPx(), 26.dp.toPx())
                    tickCache.sync(tickSize)

                    // 打钩相对方框右移 3dp / 上抬 6dp。
                    val hox = 3.dp.toPx()
                    val hoy = (-6).dp.toPx()
                    // The shift is undone by the opposite translate in `finally`, not by a canvas
                    // save, so the two offsets must stay equal and opposite.
                    drawContext.transform.translate(hox, hoy)
                    try {
                        val tickStroke = Stroke(
                            width = 2.6.dp.toPx(),
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        )
                        drawCachedStroke(tickCache, progress, palette.coral, tickStroke)
                    } finally {
                        drawContext.transform.translate(-hox, -hoy)
                    }
                },
        )
    }
}
