/*
 * Draws hand-sketched decorations on Compose modifiers and builds small hand-drawn paths and
 * stroke icons. The wobble rules and underline each get a path from wobbleLinePath with the same
 * amplitude and period, then place it with translate, and rotate it for the vertical rule. Edge
 * lines are pulled inward by half a stroke so the whole line lands inside the bounds. The
 * hand-drawn shapes are fixed path strings that scaledPath stretches from their own viewport to
 * the requested size. strokeIcon turns path strings into an outline-only ImageVector.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 沿外框顶边画一条晃动手绘边框线。
 * 左右两端各退进 [inset]。
 */
fun Modifier.wobbleTopRule(
    color: Color,
    seed: Int,
    inset: Dp = 14.dp,
    stroke: Dp = 1.6.dp,
): Modifier = drawBehind {
    // The inset comes off both ends, so the path is shorter by twice the inset: at 2x density a
    // 200px box with 14dp inset gives a 144px line starting at x=28.
    val insetPx = inset.toPx()
    val path = wobbleLinePath(
        width = size.width - insetPx * 2f,
        seed = seed,
        amplitudePx = 1.dp.toPx(),
        wavelengthPx = 32.dp.toPx(),
    )
    // Only x is shifted, so the line is drawn on the top edge (y=0).
    translate(insetPx) {
        drawPath(path, color, style = Stroke(width = stroke.toPx(), cap = StrokeCap.Round))
    }
}

/** 沿外框右缘画一条晃动垂直边线，上下两端各退进 [inset]。 */
fun Modifier.wobbleRightRule(
    color: Color,
    seed: Int,
    inset: Dp = 6.dp,
    stroke: Dp = 1.6.dp,
): Modifier = drawBehind {
    // The line is measured along the height because it is later rotated to run vertically.
    val insetPx = inset.toPx()
    val path = wobbleLinePath(
        width = size.height - insetPx * 2f,
        seed = seed,
        amplitudePx = 1.dp.toPx(),
        wavelengthPx = 32.dp.toPx(),
    )
    // 右线贴外框时会裁掉一半，按半个线宽往内退，保证视觉上压住边缘。
    val rightInset = stroke.toPx() / 2f
    val x = size.width - rightInset
    // The translate is applied first, so the rotation pivots at the line's start point (x,
    // insetPx) rather than at the box corner.
    translate(x, insetPx) {
        // With y pointing down, a +90° turn maps +x to +y, so the horizontal path runs downward
        // along the right edge.
        rotate(degrees = 90f, pivot = Offset.Zero) {
            drawPath(path, color, style = Stroke(width = stroke.toPx(), cap = StrokeCap.Round))
        }
    }
}

/** 沿外框底缘画一条晃动底边线。 */
fun Modifier.wobbleBottomRule(
    color: Color,
    seed: Int,
    stroke: Dp = 1.4.dp,
): Modifier = drawBehind {
    val strokePx = stroke.toPx()
    // There is no inset here; the line spans the full width.
    val path = wobbleLinePath(
        width = size.width,
        seed = seed,
        amplitudePx = 1.dp.toPx(),
        wavelengthPx = 32.dp.toPx(),
    )
    // 往上退半个线宽再留出晃动振幅，免得线被底边裁掉。
    val y = size.height - strokePx / 2f - 1.dp.toPx()
    translate(0f, y) {
        drawPath(path, color, style = Stroke(width = strokePx, cap = StrokeCap.Round))
    }
}

/** 沿底部画一条 1dp 的实线。 */
fun Modifier.paperRule(color: Color): Modifier = drawBehind {
    val lineWidth = 1.dp.toPx()
    // The line is centred half its width above the bottom, so its lower edge touches the bottom
    // edge.
    val y = size.height - lineWidth / 2f
    drawLine(
        color = color,
        start = Offset(0f, y),
        end = Offset(size.width, y),
        strokeWidth = lineWidth,
    )
}

/** 沿底部画一条完整虚线。 */
fun Modifier.dashedPaperRule(
    color: Color,
): Modifier = drawBehind {
    // The dash pattern below alternates 5dp drawn and 4dp blank, starting from x=0.
    val strokeWidth = 1.6.dp.toPx()
    val y = size.height - strokeWidth / 2f
    drawLine(
        color = color,
        start = Offset(0f, y),
        end = Offset(size.width, y),
        strokeWidth = strokeWidth,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())),
    )
}

/**
 * 沿文字底下居中画一条晃动下划线。
 *
 * @param width 下划线长度。
 * @param gap 线和文字之间的透气高度。
 */
fun Modifier.wobbleUnderline(
    color: Color,
    width: Dp,
    seed: Int,
    gap: Dp = 6.dp,
    stroke: Dp = 1.6.dp,
): Modifier = drawBehind {
    // drawBehind comes before padding(bottom = gap), so size here includes the gap: the text sits
    // above the gap and the line at the very bottom of it.
    val strokePx = stroke.toPx()
    val underlineWidth = width.toPx()
    val path = wobbleLinePath(
        width = underlineWidth,
        seed = seed,
        amplitudePx = 1.dp.toPx(),
        wavelengthPx = 32.dp.toPx(),
    )
    // The underline is centred: in a 120px box an 80px line starts at x=20; if the line is wider
    // than the box, left goes negative.
    val left = (size.width - underlineWidth) / 2f
    val y = size.height - strokePx / 2f
    translate(left, y) {
        drawPath(path, color, style = Stroke(width = strokePx, cap = StrokeCap.Round))
    }
}.padding(bottom = gap)

/**
 * 圆角药丸 + 实心硬边投影 + 描边。
 */
fun Modifier.hardShadowCapsule(
    fill: Color,
    rim: Color,
    shadow: Color,
    offset: Dp = 3.dp,
    rimWidth: Dp = 1.6.dp,
): Modifier {
    // 50 means 50 percent corners, so the short sides are fully round.
    val shape = RoundedCornerShape(50)
    return this
        .drawBehind {
            val outline = shape.createOutline(size, layoutDirection, this)
            translate(offset.toPx(), offset.toPx()) {
                drawOutline(outline, color = shadow)
            }
        }
        .background(fill, shape)
        .border(rimWidth, rim, shape)
}

/** 手画圈，按 [size] 缩放。 */
fun handCirclePath(size: Size): Path =
    scaledPath("M8 20 C6 8 30 3 46 7 C58 10 58 26 42 30 C28 34 6 31 9 18 C10 13 18 9 24 8", 60f, 36f, size)

/** 手画圆环，按 [size] 缩放。 */
fun handRingPath(size: Size): Path =
    scaledPath("M22 3 C34 2 42 12 41 23 C40 35 30 42 20 41 C9 40 2 31 3 20 C4 11 12 4 24 5", 44f, 44f, size)

/** 手画对勾，按 [size] 缩放。 */
fun handTickPath(size: Size): Path =
    scaledPath("M4 14 L10 20 L24 3", 26f, 26f, size)

/** 手画箭头，按 [size] 缩放。 */
fun handArrowPath(size: Size): Path =
    scaledPath("M4 6 C14 30 34 34 52 26 M44 20 L52 26 L43 30", 60f, 40f, size)

/** 把视口为 [vbW]×[vbH] 的路径数据按 [size] 缩放成路径；只支持 M/L/C/Z 节点。 */
private fun scaledPath(d: String, vbW: Float, vbH: Float, size: Size): Path {
    // Each axis scales on its own, so a size that does not match the viewport ratio stretches the
    // shape; for example, the 26×26 tick drawn at 52×52 gets sx = sy = 2.
    val sx = size.width / vbW
    val sy = size.height / vbH
    // Only absolute M/L/C/Z survive; all the strings above use uppercase commands, and a lowercase
    // or other command would hit error() and throw.
    return PathParser().parsePathString(d).toNodes().map { node ->
        when (node) {
            is PathNode.Close -> node
            is PathNode.MoveTo -> PathNode.MoveTo(node.x * sx, node.y * sy)
            is PathNode.LineTo -> PathNode.LineTo(node.x * sx, node.y * sy)
            is PathNode.CurveTo -> PathNode.CurveTo(
                node.x1 * sx, node.y1 * sy,
                node.x2 * sx, node.y2 * sy,
                node.x3 * sx, node.y3 * sy,
            )
            else -> error("手画路径有未缩放的节点: $node")
        }
    }.toPath()
}

/** 由若干路径数据拼出一个只描边、圆头圆角的黑色图标。 */
fun strokeIcon(
    name: String,
    viewportWidth: Float,
    viewportHeight: Float,
    strokeWidth: Float,
    vararg paths: String,
): ImageVector {
    // The default size in dp equals the viewport units, so one unit draws as one dp unless the
    // icon is resized.
    val builder = ImageVector.Builder(
        name = name,
        defaultWidth = viewportWidth.dp,
        defaultHeight = viewportHeight.dp,
        viewportWidth = viewportWidth,
        viewportHeight = viewportHeight,
    )
    // Each string becomes its own path with a transparent fill, so only the black stroke shows and
    // callers tint it.
    for (d in paths) {
        builder.addPath(
            pathData = PathParser().parsePathString(d).toNodes(),
            fill = SolidColor(Color.Transparent),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = strokeWidth,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
    return builder.build()
}
