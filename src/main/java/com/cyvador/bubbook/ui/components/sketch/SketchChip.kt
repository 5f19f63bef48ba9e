package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.appCombinedClickable
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * 手绘 chip：
 *  - 选中：实线描边 + 品牌色半透明填充
 *  - 未选中：虚线描边，无填充
 * 描边形状用 WobbleShape，testTag 供 UI Test 定位，不靠文本匹配。
 *
 * [onLongClick] 非空时交给 `appCombinedClickable` 处理；
 * [add] 仅作视觉区分（多一个 `+` 图标），不能与 [selected] 同时为真。
 */
@Composable
fun SketchChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    add: Boolean = false,
    content: (@Composable () -> Unit)? = null
) {
    // Throws IllegalStateException during composition when add and selected are both true, so
    // callers must keep the two flags exclusive.
    check(!(add && selected)) { "SketchChip \u7684 add \u548c selected \u4e0d\u80fd\u540c\u65f6\u4e3a\u771f" }
    val palette = LocalAppPalette.current
    // The seed depends only on the text: masking the hash with 0xFF keeps it in 0..255 even for
    // negative hashes, so seeds span 90..345 (hash 0x1234 gives 0x34 = 52, so seed 142); remember
    // keyed on text keeps the same shape across recompositions.
    val shape = remember(text) { WobbleShape(cornerRadius = 12.dp, seed = (text.hashCode() and 0xFF) + 90) }
    // Only selected chips get a fill, with alpha 0.35 at night and 0.45 otherwise; null makes the
    // draw step skip filling.
    val fill = if (selected) palette.mustard.copy(alpha = if (palette.night) 0.35f else 0.45f) else null
    // Selected chips are stroked with ink, and every other chip with ink3.
    val stroke = if (selected) palette.ink else if (add) palette.ink3 else palette.ink3
    val dashed = !selected
    // appCombinedClickable 只在 onLongClick 非空时使用，否则退到 appClickable
    val clickModifier = if (onLongClick != null) {
        // The long-press variant is chosen only when a handler exists; both branches use the same
        // 0.94 press scale.
        Modifier.appCombinedClickable(pressScale = 0.94f, onClick = onClick, onLongClick = onLongClick)
    } else {
        Modifier.appClickable(pressScale = 0.94f, onClick = onClick)
    }
    Box(
        modifier = modifier
            .then(clickModifier)
            .testTag(testTag),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier
                .drawBehind {
                    // drawBehind sits before padding in the chain, so the outline is sized to the
                    // whole Row, padding included.
                    val outline = shape.createOutline(size, layoutDirection, this)
                    // The cast requires the shape to return an Outline.Generic; any other outline
                    // kind would throw ClassCastException.
                    val path = (outline as Outline.Generic).path
                    // The fill is drawn before the stroke so the outline stays on top of it.
                    if (fill != null) drawPath(path, fill)
                    // 未选中时描边为虚线，端点与拐角取圆角
                    val dashEffect = if (dashed) {
                        // Dashes of 4dp and gaps of 3dp are converted to pixels at the current
                        // density.
                        PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))
                    } else null
                    drawPath(
                        path,
                        stroke,
                        style = Stroke(
                            width = 1.4f.dp.toPx(),
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                            pathEffect = dashEffect
                        )
                    )
                }
                .padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (add) {
                Icon(PlusIcon, null, modifier = Modifier.size(14.dp), tint = palette.ink3)
            }
            content?.invoke()
            // The add flag takes precedence for text color, then selected uses ink, else ink2.
            val textColor = if (add) palette.ink3 else if (selected) palette.ink else palette.ink2
            val weight = if (selected) FontWeight.Medium else FontWeight.Normal
            FitText(
                text,
                textColor,
                15.sp,
                minFontSize = 11.sp,
                lineHeight = 15.sp,
                fontWeight = weight
            )
        }
    }
}

/**
 * The path draws a plus centred at (12,12) in a 24 by 24 viewport, spanning 5 to 19 on each axis.
 */
private val PlusIcon: ImageVector = strokeIcon(
    "chip_plus", 24f, 24f, 1.9f,
    """M12 5 v14 M5 12 h14"""
)
