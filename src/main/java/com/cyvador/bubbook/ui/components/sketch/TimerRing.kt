/*
 * Draws a hand-sketched circular timer button whose readout, caption and optional edit pencil sit
 * inside a wobbly ring. TimerRing picks box, radius, font size and wobble seed from RingSize, then
 * draws the ring in drawBehind: an accent drop shadow first, then the outline and progress arc,
 * passed through the boil handle when it exists. Tapping anywhere on the ring calls onToggle.
 * RingElapsed shows the readout, splitting it so only the part before the last colon rolls digit
 * by digit while the ring is animating.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.appReleaseClickable
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle

/**
 * Pencil icon used by the edit button at the ring's top-right corner.
 */
val sketchPencil = strokeIcon(
    "pencil", 24f, 24f, 1.8f,
    "M5 19 l1.5 -4.5 L16 5 l3 3 l-9.5 9.5z M14 7 l3 3",
)

/**
 * 计时读数。[rolling] 时按最后一个冒号切开：冒号前部分走 [RollingNumber] 逐位滚动，
 * 冒号及秒为静态文字；冒号位置不对即抛错。
 */
@Composable
private fun RingElapsed(text: String, style: TextStyle, rolling: Boolean) {
    if (!rolling) {
        // 静止：整串读数作单个 Text
        Text(text = text, style = style, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        return
    }
    // 仅抖动时才拆分逐位滚动
    val sep = text.lastIndexOf(':')
    // The colon must be neither the first nor the last character. For "12:05", sep is 2, so "12"
    // rolls and ":05" stays static. For "1:02:03", sep is 4, so "1:02" rolls.
    if (sep <= 0 || sep == text.lastIndex) throw IllegalStateException("计时读数缺少秒: $text")
    Row(verticalAlignment = Alignment.CenterVertically) {
        RollingNumber(text.substring(0, sep), style)
        Text(text = text.substring(sep), style = style, maxLines = 1, softWrap = false)
    }
}

/**
 * 手绘计时圆：运行中 accent 偏移投影 + 波动描边 + 进度扫弧，空闲时虚线描边。
 * 圆尺寸：Big 200dp / Pair 160dp / Mini 130dp。
 *
 * [heading] 环内读数上方的内容，参数为是否运行中。
 * [onEdit] 非空时在右上角显示笔形编辑按钮。
 */
@Composable
fun TimerRing(
    elapsedText: String,
    state: RingState,
    caption: String,
    size: RingSize,
    progress: Float,
    onToggle: () -> Unit,
    onEdit: (() -> Unit)?,
    testTag: String,
    editTestTag: String,
    modifier: Modifier = Modifier,
    releaseClick: Boolean = false,
    heading: @Composable (running: Boolean) -> Unit,
) {
    val pal = LocalAppPalette.current
    // Each box leaves margin around the ring. For Big, the diameter is 176dp, so 12dp remains on
    // each side, which is room for the 4dp shadow offset.
    val box = when (size) { RingSize.Big -> 200.dp; RingSize.Pair -> 160.dp; RingSize.Mini -> 130.dp }
    val radius = when (size) { RingSize.Big -> 88.dp; RingSize.Pair -> 70.dp; RingSize.Mini -> 58.dp }
    val numSize = when (size) { RingSize.Big -> 48.sp; RingSize.Pair -> 40.sp; RingSize.Mini -> 30.sp }
    // 每种尺寸各用一个波动种子
    val seed = when (size) { RingSize.Big -> 92; RingSize.Pair -> 91; RingSize.Mini -> 93 }
    // Keyed on radius and seed, so the wobble shape is rebuilt only when the size changes, not on
    // every recomposition.
    val shape = remember(radius, seed) { WobbleShape(radius, seed) }

    // 运行中、有 BoilHub 且未开启减弱动效时：描边与扫弧随 boil 抖动，读数逐位滚动
    val hub = LocalBoilHub.current
    val reduced = LocalReducedMotion.current
    // All three conditions must hold. With reduced motion on, or no hub, a running ring draws
    // directly and its readout is plain text.
    val rolling = state == RingState.Running && hub != null && !reduced
    // t may be null; the draw code below checks for that before using it.
    val t = rememberBoil(rolling)

    val running = state == RingState.Running
    val numColor = if (running) pal.onAccent else pal.ink
    val captionColor = if (running) pal.onAccent else pal.ink2
    val numStyle = scrapNumStyle(numSize, numColor)

    Box(modifier = modifier.size(box)) {
        val baseMod = Modifier
            .matchParentSize()
            .drawBehind {
                // Example for Big inside a 200dp area: d is 176dp, so left and top are both 12dp.
                val d = radius.toPx() * 2
                // 圆在绘制区域内居中
                val left = (this.size.width - d) / 2f
                val top = (this.size.height - d) / 2f
                // 先画偏移硬投影（运行中）
                if (state == RingState.Running) {
                    // Drawn before the ring so it lies beneath it. It is offset down and right
                    // from the area centre.
                    drawCircle(color = pal.accent, radius = radius.toPx(), center = center + Offset(4.dp.toPx(), 4.dp.toPx()))
                }
                val strokeColor = if (state == RingState.Running) pal.hardShadow else pal.ink
                val outline = shape.createOutline(Size(d, d), layoutDirection, this)
                // The cast requires WobbleShape to produce a Generic outline; any other outline
                // type would throw here.
                val path = (outline as Outline.Generic).path
                val dash = if (state == RingState.Idle) {
                    // Dashes are 5dp long with 6dp gaps, starting at phase 0.
                    PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 6.dp.toPx()), 0f)
                } else null
                // The ring and arc are wrapped in a lambda so they can either go through t or run
                // directly. The shadow stays outside the lambda and is drawn without t.
                val drawRing: DrawScope.() -> Unit = {
                    translate(left, top) {
                        drawPath(path, strokeColor, style = Stroke(1.8.dp.toPx(), cap = StrokeCap.Round, pathEffect = dash))
                    }
                    // running: 进度弧
                    if (state == RingState.Running && progress > 0f) {
                        // The sweep starts at 12 o'clock and runs clockwise. Progress 0.25 gives
                        // 90°, a quarter circle. Progress of 0 draws no arc at all.
                        drawArc(
                            color = pal.hardShadow.copy(alpha = 0.9f),
                            startAngle = -90f,
                            sweepAngle = 360f * progress,
                            useCenter = false,
                            topLeft = Offset(left, top),
                            size = Size(d, d),
                            style = Stroke(4.dp.toPx(), cap = StrokeCap.Round),
                        )
                    }
                }
                if (t != null) t.draw(this, drawRing) else drawRing()
            }
            .then(if (releaseClick) Modifier.appReleaseClickable(0.92f, onToggle) else Modifier.appClickable(pressScale = 0.92f, onClick = onToggle))
            .testTag(testTag)

        // The click and draw modifiers live on this inner box. The edit button is a later sibling,
        // so it lies on top and takes its own taps.
        Box(modifier = baseMod) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                heading(running)
                // For Big, the line height is 48 × 1.1 = 52.8sp.
                RingElapsed(
                    elapsedText,
                    // 等宽数字，行高为字号的 1.1 倍
                    numStyle.copy(fontFeatureSettings = appNumFontFeatures, lineHeight = (numSize.value * 1.1f).sp),
                    rolling,
                )
                // The caption drops to 12sp on Mini so it fits the narrower ring.
                Text(text = caption, fontSize = (if (size == RingSize.Mini) 12 else 13).sp,
                    color = captionColor, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
        }
        // 编辑时长的笔形按钮
        if (onEdit != null) {
            // A 44dp tap area around an 18dp icon, pinned to the outer box's top-end corner,
            // outside the ring's clickable box.
            Box(
                modifier = Modifier.size(44.dp).align(Alignment.TopEnd)
                    .appClickable(onClick = onEdit).testTag(editTestTag),
                contentAlignment = Alignment.Center,
            ) {
                Icon(sketchPencil, stringResource(R.string.copy_edit_duration),
                    modifier = Modifier.size(18.dp), tint = pal.ink)
            }
        }
    }
}
