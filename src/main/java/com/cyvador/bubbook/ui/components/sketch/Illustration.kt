/*
 * Hand-drawn illustrations on a 48-unit grid: path data per kind, the fill colour of each kind by
 * day and night, and the builders that turn SketchPaths into an ImageVector or a Bitmap. The
 * illustrations are art: the path data here is a plain placeholder shape for every kind.
 */
package com.cyvador.bubbook.ui.components.sketch

import android.graphics.Bitmap
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.PoopFillDay
import com.cyvador.bubbook.ui.theme.PoopFillNight
import com.cyvador.bubbook.ui.theme.PoopLiveDay
import com.cyvador.bubbook.ui.theme.PoopLiveNight
import com.cyvador.bubbook.ui.theme.appPalette

/** 插画网格边长。 */
private const val GRID = 48f

/** 描线宽（网格单位）。 */
private const val LINE_WIDTH = 2.2f

/** 占位图形：网格中央的圆角方块（插画是美术资源，此处只放占位）。 */
private const val PLACEHOLDER = "M12 10 h20 a4 4 0 0 1 4 4 v20 a4 4 0 0 1 -4 4 h-20 a4 4 0 0 1 -4 -4 v-20 a4 4 0 0 1 4 -4z"

/** 每种插画的路径数据（48 网格，填充偏移 tx/ty）。 */
fun illustrationPaths(kind: IllustrationKind): SketchPaths =
    SketchPaths(fills = listOf(PLACEHOLDER), strokes = listOf(PLACEHOLDER))

/** 记录类型键 → 插画；没有对应插画时为 null。 */
fun illustrationFor(typeKey: String): IllustrationKind? = when (typeKey) {
    "breast", "diary", "first" -> IllustrationKind.Baby
    "bottle" -> IllustrationKind.Bottle
    "pump" -> IllustrationKind.Pump
    "diaper" -> IllustrationKind.Diaper
    "food", "jaundice" -> IllustrationKind.Food
    "tonic" -> IllustrationKind.Tonic
    "sleep" -> IllustrationKind.Moon
    "temperature" -> IllustrationKind.Temperature
    "vaccine" -> IllustrationKind.Vaccine
    "medicine" -> IllustrationKind.Medicine
    "bath" -> IllustrationKind.Bath
    "growth" -> IllustrationKind.Growth
    "walk" -> IllustrationKind.Stroller
    else -> null
}

/** 插画的填充色，按日/夜取调色板里的柔和色。 */
fun illustrationFill(kind: IllustrationKind, night: Boolean): Color {
    // The palette is chosen from the night flag rather than from LocalAppPalette, which lets this
    // non-composable function run outside composition, such as when drawing a bitmap.
    val p = appPalette(night)
    // This when has no else branch, so a new IllustrationKind will not compile until it is given a
    // fill here.
    return when (kind) {
        IllustrationKind.Baby -> p.blush
        IllustrationKind.Drop, IllustrationKind.Bottle -> p.bottleSoft
        IllustrationKind.Diaper, IllustrationKind.DiaperMixed -> p.diaperSoft
        // Poop takes fixed theme constants for day and night instead of a palette colour.
        IllustrationKind.Poop -> if (night) PoopFillNight else PoopFillDay
        IllustrationKind.Moon, IllustrationKind.Sun -> p.mustard
        IllustrationKind.Stroller -> p.walkSoft
        IllustrationKind.Pump, IllustrationKind.Box -> p.inventorySoft
        IllustrationKind.Growth -> p.growthSoft
        IllustrationKind.Food -> p.foodSoft
        IllustrationKind.Medicine -> p.medicineSoft
        IllustrationKind.Tonic -> p.tonicSoft
        IllustrationKind.Temperature -> p.temperatureSoft
        IllustrationKind.Vaccine -> p.vaccineSoft
        IllustrationKind.Bath -> p.bathSoft
        IllustrationKind.Checklist -> p.postYellow
    }
}

/** 叠层的填充色；该插画没有叠层时为 null。 */
fun illustrationOverlayFill(kind: IllustrationKind, night: Boolean): Color? =
    illustrationPaths(kind).overlay?.let { if (night) PoopFillNight else PoopFillDay }

/** 节律图里月亮的填充色。 */
@Composable
fun rhythmMoonFill(): Color = LocalAppPalette.current.mustard

/** 进行中（live）插画的填充与描线色。 */
@Composable
fun illustrationLiveColors(): Pair<Color, Color> {
    // The first value of the pair is the live fill and the second is the line colour drawn on it.
    val p = LocalAppPalette.current
    return p.stickerLive to p.onStickerLive
}

/** 进行中（live）便便的填充色。 */
@Composable
fun illustrationLivePoopFill(): Color = if (LocalAppPalette.current.night) PoopLiveNight else PoopLiveDay

/** 由路径数据构建 48 网格的插画矢量：填充在下、描线在上。 */
fun sketchVector(name: String, paths: SketchPaths, fill: Color, line: Color): ImageVector =
    illustrationVector(name, paths, fill, line, null, null, null)

/** 带光晕与叠层配色的插画矢量。 */
fun illustrationVector(
    kind: IllustrationKind,
    fill: Color,
    ink: Color,
    halo: Color?,
    overlayFill: Color?,
    overlayInk: Color?,
): ImageVector = illustrationVector(kind.name, illustrationPaths(kind), fill, ink, halo, overlayFill, overlayInk)

/**
 * Both public vector builders end up here. sketchVector passes no halo and no overlay colours, so
 * it draws only the base layer in its own fill and line.
 */
private fun illustrationVector(
    name: String,
    paths: SketchPaths,
    fill: Color,
    line: Color,
    halo: Color?,
    overlayFill: Color?,
    overlayInk: Color?,
): ImageVector {
    // The default size is 48.dp and the viewport is GRID units, so path coordinates are in grid
    // units. A caller's size modifier then scales the whole drawing.
    val b = ImageVector.Builder(name, 48.dp, 48.dp, GRID, GRID)
    // Each layer is drawn bottom to top as optional halo, then fills, then strokes, then blush.
    // The halo strokes are three times LINE_WIDTH, so they show as a rim around the line drawn
    // over them.
    fun layer(p: SketchPaths, fillColor: Color, lineColor: Color) {
        // 光晕：描线下方垫一圈更粗的底色线
        if (halo != null) p.strokes.forEach { strokePath(b, it, halo, LINE_WIDTH * 3f) }
        // Only the fills sit inside this translated group, so tx/ty moves the fill away from the
        // outline while strokes and blush stay at their grid coordinates.
        b.addGroup(translationX = p.tx, translationY = p.ty)
        p.fills.forEach { b.addPath(PathParser().parsePathString(it).toNodes(), fill = SolidColor(fillColor)) }
        // Closing the group here is what keeps the strokes out of the tx/ty offset.
        b.clearGroup()
        p.strokes.forEach { strokePath(b, it, lineColor, LINE_WIDTH) }
        // Blush paths reuse the line colour at 35% alpha and the normal line width.
        p.blush.forEach { strokePath(b, it, lineColor.copy(alpha = 0.35f), LINE_WIDTH) }
    }
    // The overlay layer is added after the base layer, so it draws on top. Missing overlay colours
    // fall back to the base fill and line, and the halo, read from the outer scope, also rims the
    // overlay strokes.
    layer(paths, fill, line)
    paths.overlay?.let { layer(it, overlayFill ?: fill, overlayInk ?: line) }
    return b.build()
}

/**
 * Every call parses its path string again. All strokes get round caps and joins.
 */
private fun strokePath(b: ImageVector.Builder, d: String, color: Color, width: Float) {
    b.addPath(
        pathData = PathParser().parsePathString(d).toNodes(),
        stroke = SolidColor(color),
        strokeLineWidth = width,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    )
}

/** 画到位图上（RemoteViews / Glance 用）。 */
fun illustrationBitmap(kind: IllustrationKind, fill: Color, line: Color, sizePx: Int): Bitmap {
    // Bitmap.createBitmap throws for a size of zero or less, so sizePx must be positive.
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)
    // Scaling by sizePx / 48 lets the grid-unit paths be drawn as they are. For example, sizePx 96
    // gives a scale of 2, so the 2.2-unit line comes out 4.4 px wide.
    canvas.scale(sizePx / GRID, sizePx / GRID)
    val paths = illustrationPaths(kind)
    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    // This bitmap path draws only fills and strokes. It has no halo or blush pass.
    fun draw(p: SketchPaths, fillColor: Color) {
        paint.style = android.graphics.Paint.Style.FILL
        paint.color = fillColor.toArgb()
        // save/translate/restore shifts only the fills by tx/ty, just as the group does in the
        // vector builder.
        canvas.save()
        canvas.translate(p.tx, p.ty)
        p.fills.forEach { canvas.drawPath(PathParser().parsePathString(it).toPath().asAndroidPath(), paint) }
        canvas.restore()
        // The same Paint is switched from FILL to STROKE. The fill loop has to run first, because
        // the next layer sets the style back to FILL itself.
        paint.style = android.graphics.Paint.Style.STROKE
        paint.strokeWidth = LINE_WIDTH
        paint.strokeCap = android.graphics.Paint.Cap.ROUND
        paint.strokeJoin = android.graphics.Paint.Join.ROUND
        paint.color = line.toArgb()
        p.strokes.forEach { canvas.drawPath(PathParser().parsePathString(it).toPath().asAndroidPath(), paint) }
    }
    // The overlay, if present, is drawn after the base with the same fill and line.
    draw(paths, fill)
    paths.overlay?.let { draw(it, fill) }
    return bmp
}

/** 一幅插画；颜色缺省时按当前调色板取。 */
@Composable
fun Illustration(
    kind: IllustrationKind,
    size: Dp,
    modifier: Modifier = Modifier,
    fillColor: Color? = null,
    lineColor: Color? = null,
    accentColor: Color? = null,
    backgroundColor: Color? = null,
) {
    // Each colour left null falls back to the current palette. The fill depends on the kind and
    // the night flag, and the line defaults to ink.
    val palette = LocalAppPalette.current
    val fill = fillColor ?: illustrationFill(kind, palette.night)
    val line = lineColor ?: palette.ink
    val overlay = accentColor ?: illustrationOverlayFill(kind, palette.night)
    // The vector is rebuilt only when the kind or one of the resolved colours changes.
    // backgroundColor becomes the halo, and overlay strokes fall back to the line colour.
    val vector = remember(kind, fill, line, overlay, backgroundColor) {
        illustrationVector(kind.name, illustrationPaths(kind), fill, line, backgroundColor, overlay, null)
    }
    // Unspecified 不着色，保留矢量自身的填充与描线色
    Icon(vector, contentDescription = null, modifier = modifier.size(size), tint = Color.Unspecified)
}
