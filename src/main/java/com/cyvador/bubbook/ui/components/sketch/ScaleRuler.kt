/*
 * Draws a hand-drawn-style horizontal ruler in Compose and turns horizontal drags into snapped
 * numeric values reported through onValueChange. The gesture code reads the latest value, anchor,
 * spec and callback through updated-state holders. It records a base value when a drag starts and
 * converts the running pixel total into a step offset from that base. The Canvas is drawn only
 * from the caller's value, or from the anchor when that is null, so the ruler moves only when the
 * caller feeds the reported value back in.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle
import java.util.Locale
import kotlin.math.roundToInt

/**
 * ScaleRuler —— 草稿风水平拖尺。
 * 手绘微颤基线 + 短竖刻度（大刻度带数字）+ 居中标杆（顶部小三角）。
 * 水平拖动换算：Δ刻度 = -Δpx / pxPerStep（手指右拖 → 刻度减小）。
 */
@Composable
fun ScaleRuler(
    value: Double?,
    anchor: Double,
    spec: RulerSpec,
    onValueChange: (Double) -> Unit,
    testTag: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    // These checks throw during composition. A zero step would break every division by step below,
    // and a zero majorEvery would break the modulo test for major ticks.
    check(spec.step > 0) { "刻度步进必须大于 0" }
    check(spec.max >= spec.min) { "刻度范围颠倒" }
    check(spec.majorEvery > 0) { "大刻度间隔必须大于 0" }

    val p = LocalAppPalette.current
    val focusManager = LocalFocusManager.current
    val measurer = rememberTextMeasurer()
    val numStyle = scrapNumStyle(12.sp, p.ink3).copy(fontFeatureSettings = appNumFontFeatures)

    // 最新值随拖动回调读取，避免累计位移绑定首次合成的旧 value
    val valueState = rememberUpdatedState(value)
    // These holders let the long-lived gesture lambdas see values from the latest composition
    // without restarting pointerInput.
    val anchorState = rememberUpdatedState(anchor)
    val specState = rememberUpdatedState(spec)
    val onChangeState = rememberUpdatedState(onValueChange)
    // Summing from drag start, rather than adding each dragAmount to the last snapped value, keeps
    // small movements from being rounded away between events.
    val accumPx = remember { mutableFloatStateOf(0f) } // 当前拖动序列累计位移的持久容器
    // The starting value is reused for every event of one drag, so the result depends only on
    // total finger travel since the drag began.
    val dragBase = remember { mutableStateOf(anchor) } // 拖动开始时的基准值

    // 标尺容器：宽度铺满，高 50dp
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .height(50.dp)
            .testTag(testTag)
            .semantics { this.contentDescription = contentDescription }
            // 只以刻度参数为键：回调每次传新 lambda，换 key 会重启输入流吃掉进行中的拖动位移
            .pointerInput(spec.min, spec.max, spec.step, spec.decimals) {
                // The drag maths runs as in this example: with pxPerStep at 30px and step 0.5, a
                // 60px drag to the right gives deltaSteps = -2. The raw value is then 1.0 below
                // the base and goes through snapToStep before it is reported.
                detectHorizontalDragGestures(
                    onDragStart = {
                        // 每次开始拖动都清掉键盘焦点
                        focusManager.clearFocus()
                        val base = valueState.value ?: anchorState.value
                        dragBase.value = base
                        accumPx.floatValue = 0f
                        // 尚无值：拖动开始即以锚值落定一次
                        if (valueState.value == null) {
                            val s = specState.value
                            // The anchor is reported here, so a drag from the empty state produces
                            // a value even if the finger never moves far enough to change a step.
                            onChangeState.value(snapToStep(base, s.min, s.max, s.step, s.decimals))
                        }
                    },
                    onHorizontalDrag = { _, dragAmount ->
                        val s = specState.value
                        accumPx.floatValue += dragAmount
                        val deltaSteps = -accumPx.floatValue / s.pxPerStep.toPx()
                        val raw = dragBase.value + deltaSteps * s.step
                        onChangeState.value(snapToStep(raw, s.min, s.max, s.step, s.decimals))
                    },
                )
            },
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            val centerX = size.width / 2f
            // 无值时标杆用淡墨色，有值时用 coral
            val markColor = if (value == null) p.ink3 else p.coral
            val pxPerStep = spec.pxPerStep.toPx()
            // 1. 手绘微颤基线
            translate(left = 4.dp.toPx(), top = 6.dp.toPx()) {
                // The translate and the width reduced by 8dp leave a 4dp margin on each side of
                // the baseline.
                drawPath(
                    path = wobbleLinePath(
                        width = size.width - 8.dp.toPx(),
                        seed = 81, // 固定种子，基线形状每次绘制一致
                        amplitudePx = 1.dp.toPx(),
                        wavelengthPx = 32.dp.toPx(),
                    ),
                    color = p.ink.copy(alpha = 0.7f),
                    style = Stroke(width = 1.4.dp.toPx(), cap = StrokeCap.Round),
                )
            }
            // 2. 所见即所得：刻度 i 的 x = 居中标杆 + (刻度值 - 当前值)/步进 × pxPerStep；
            //    手指右拖 → 刻度减小 → 刻度右移（与手指同向）。
            val totalSteps = ((spec.max - spec.min) / spec.step).roundToInt()
            // Only ticks near the centre are drawn. For example, with min 0, max 10, step 0.5,
            // value 3, centerX 150px and pxPerStep 30px, indexAtCenter is 6 and halfSteps is 5.
            // The range is then clamped from -1 to 0 and ends at 13.
            val effectiveValue = value ?: anchor
            val indexAtCenter = (effectiveValue - spec.min) / spec.step
            val halfSteps = (centerX / pxPerStep).toDouble()
            // Two extra ticks on each side cover the fractional part of the centre index. Clamping
            // to 0..totalSteps keeps ticks from going past min or max.
            val startIdx = ((indexAtCenter - halfSteps).toInt() - 2).coerceAtLeast(0)
            val endIdx = ((indexAtCenter + halfSteps).toInt() + 2).coerceAtMost(totalSteps)
            for (i in startIdx..endIdx) {
                // Each value is computed from its index instead of by repeated addition, so
                // floating-point error does not pile up across ticks.
                val v = spec.min + i * spec.step
                val x = centerX + ((v - effectiveValue) / spec.step).toFloat() * pxPerStep
                // Major ticks count from spec.min. With min 1, step 1 and majorEvery 5, the
                // labelled ticks are 1, 6 and 11.
                val isMajor = i % spec.majorEvery == 0
                // 越靠两端越淡
                val edgeAlpha = rulerTickAlpha(x - centerX, centerX)
                // 3. 短竖刻度（大刻度更长更粗）
                val tickLen = (if (isMajor) 20 else 10) * 1.dp.toPx()
                drawLine(
                    color = if (isMajor) p.ink.copy(alpha = edgeAlpha) else p.ink3.copy(alpha = edgeAlpha),
                    start = Offset(x, 6.dp.toPx()),
                    end = Offset(x, 6.dp.toPx() + tickLen),
                    strokeWidth = if (isMajor) 1.5.dp.toPx() else 1.1.dp.toPx(),
                    cap = StrokeCap.Round,
                )
                // 4. 大刻度数字：水平居中于刻度线
                if (isMajor) {
                    // Locale.US keeps the decimal separator a dot whatever the device locale. Each
                    // visible major tick is measured again on every draw.
                    val layout = measurer.measure(
                        text = String.format(Locale.US, "%.${spec.labelDecimals}f", v),
                        style = numStyle,
                    )
                    // The text sits on a baseline at 44dp, so every label lines up whatever its
                    // glyph heights.
                    drawText(
                        textLayoutResult = layout,
                        color = p.ink3.copy(alpha = edgeAlpha),
                        topLeft = Offset(
                            x - layout.size.width / 2f,
                            44.dp.toPx() - layout.getLineBaseline(0),
                        ),
                    )
                }
            }
            // 5. 居中标杆（y=2..34dp，圆端 + 顶部小三角）
            val half = 6.dp.toPx() // 小三角半宽
            // The marker is drawn after the ticks, so it stays on top of any tick passing under
            // the centre.
            drawLine(
                color = markColor,
                start = Offset(centerX, 2.dp.toPx()),
                end = Offset(centerX, 34.dp.toPx()),
                strokeWidth = 2.6.dp.toPx(),
                cap = StrokeCap.Round,
            )
            // 顶部三角，尖端朝下指向刻度
            drawPath(
                path = Path().apply {
                    // The triangle spans y = 0 to 7dp and overlaps the marker line, which starts
                    // at 2dp, so the two read as one shape.
                    moveTo(centerX - half, 0f)
                    lineTo(centerX + half, 0f)
                    lineTo(centerX, 7.dp.toPx())
                    close()
                },
                color = markColor,
            )
        }
    }
}
