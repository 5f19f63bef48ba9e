/*
 * Private pieces of the custom-type editor: a hue bar that turns a horizontal touch position into
 * a color string, an icon tile that fills with a given color when selected, and a text field that
 * hands its work to LineInput. The color travels as a string. The hue bar reads it with
 * CustomTypeColors.hueDegrees to place its thumb and reports new colors through onColor. The thumb
 * only moves when the caller stores that value and passes it back in. All three read ink tones
 * from LocalAppPalette.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.data.custom.CustomTypeColors
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.CustomIllustration
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.record.LineInput
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/** 自定义题材：色相条。拖动色相条改颜色 */
@Composable
private fun CustomHueBar(color: String, onColor: (String) -> Unit) {
    val palette = LocalAppPalette.current
    val hue = CustomTypeColors.hueDegrees(color)
    // Thirteen stops at 30° steps run from 0° (index 0) to 360° (index 12), so the gradient starts
    // and ends at the two ends of the hue range.
    val stops = List(13) { index -> Color(android.graphics.Color.parseColor(CustomTypeColors.fromHue(index * 30f))) }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp)
            .clip(CircleShape)
            .testTag("action_custom_hue")
            .pointerInput(onColor) {
                // 按下与拖动时的横向位置换算成色相
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Coercing the width to at least 1 keeps the division below from dividing by
                    // zero when the bar has no width yet.
                    val width = size.width.coerceAtLeast(1)
                    // The press alone already sets a color, so a tap without a drag still changes
                    // the hue. Clamping keeps a finger past either edge at 0° or 360°. For
                    // example, x = 150 on a width of 300 gives 0.5, which is 180°.
                    onColor(CustomTypeColors.fromHue((down.position.x / width).coerceIn(0f, 1f) * 360f))
                    // Only the pointer that pressed down is tracked. Consuming each change stops
                    // enclosing gesture handlers from also acting on the drag.
                    drag(down.id) { change ->
                        change.consume()
                        onColor(CustomTypeColors.fromHue((change.position.x / width).coerceIn(0f, 1f) * 360f))
                    }
                }
            }
    ) {
        Canvas(Modifier.matchParentSize()) {
            drawRect(Brush.horizontalGradient(stops))
        }
        val thumb = 22.dp
        // The thumb travels over maxWidth minus its own size, so at 360° its right edge meets the
        // bar's end. For example, a 300dp bar at 180° gives (300 − 22) × 0.5 = 139dp.
        val offset = (maxWidth - thumb) * (hue / 360f)
        // Each padding shrinks the next layer, giving an ink ring, then a white ring, then the
        // color fill inside.
        Box(
            modifier = Modifier
                .offset(x = offset)
                .align(Alignment.CenterStart)
                .size(thumb)
                .border(1.5.dp, palette.ink, CircleShape)
                .padding(1.5.dp)
                .border(2.dp, androidx.compose.ui.graphics.Color.White, CircleShape)
                .padding(2.dp)
                .clip(CircleShape)
                .background(customColor(color))
        )
    }
}

/** 图标库方块；选中时用传入颜色填充，未选中时描虚线边。 */
@Composable
private fun IconWell(
    illustrationName: String,
    illustrationStyle: String,
    selected: Boolean,
    color: Color,
    onClick: () -> Unit,
    testTag: String
) {
    val palette = LocalAppPalette.current
    // Because of remember, the same WobbleShape object is reused across recompositions.
    val shape = remember { WobbleShape(radius = 11.dp, edges = 21) }
    Box(
        modifier = Modifier
            .size(46.dp)
            .drawBehind {
                val outline = shape.createOutline(size, layoutDirection, this)
                // This cast requires createOutline to return Outline.Generic. Any other outline
                // type would throw here.
                val path = (outline as androidx.compose.ui.graphics.Outline.Generic).path
                // The fill is drawn before the stroke so that the border sits on top of the color.
                if (selected) drawPath(path, color)
                drawPath(
                    path,
                    if (selected) palette.ink else palette.ink3,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(
                        width = 1.6.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                        pathEffect = if (selected) null else PathEffect.dashPathEffect(
                            floatArrayOf(4.dp.toPx(), 3.dp.toPx())
                        )
                    )
                )
            }
            .appClickable(onClick = onClick)
            .testTag(testTag),
        contentAlignment = Alignment.Center
    ) {
        CustomIllustration(
            name = illustrationName,
            shape = illustrationStyle,
            size = 30.dp
        )
    }
}

/** 无边框输入，交给 LineInput 绘制。 */
@Composable
private fun PlainField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    modifier: Modifier = Modifier.fillMaxWidth()
) {
    // The fifth argument to LineInput is fixed to true for every PlainField. The other arguments
    // pass straight through.
    LineInput(
        value = value,
        onValueChange = onValueChange,
        label = label,
        placeholder = placeholder,
        true,
        modifier = modifier
    )
}
