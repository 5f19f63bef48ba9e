/*
 * Builds Lucide-style ImageVectors from SVG path strings. The string overload of lucide wraps each
 * path in a LucidePath that is either fully filled or fully stroked. It then hands them to the
 * mixed overload, which parses each path and paints it black so that callers can recolor it with a
 * tint.
 */
package com.cyvador.bubbook.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Lucide 风格图标：由 SVG 路径数据构建 ImageVector。
 *
 * 默认为 stroke 风格：黑色描边、round cap/join、线宽 2，颜色由调用方 tint。
 * 需要实心的地方用独立 fill 路径表达。
 */

/** 路径简写（默认仅描边）。 */
internal fun p(d: String, fill: Boolean = false, stroke: Boolean = true) = LucidePath(d, fill, stroke)

/** 统一路径：[filled] 为 true 时全部填充，否则全部描边。 */
private fun lucide(name: String, vararg pathD: String, filled: Boolean = false, strokeWidth: Float = 2f): ImageVector =
    lucide(name, *pathD.map { LucidePath(it, filled, !filled, strokeWidth) }.toTypedArray())

/** 混合图标（可同时含 stroke 与 fill 路径）。 */
private fun lucide(name: String, vararg paths: LucidePath): ImageVector {
    // Both the 24dp size and the 24x24 viewport match the Lucide grid, so path coordinates map one
    // to one.
    val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
    // A path without stroke gets a null stroke and width 0, and a path without fill gets a
    // transparent fill, so only the enabled parts show.
    paths.forEach { p ->
        check(p.fill || p.stroke) { "路径既不填也不描: $name" }
        b.addPath(
            pathData = PathParser().parsePathString(p.d).toNodes(),
            fill = if (p.fill) SolidColor(Color.Black) else SolidColor(Color.Transparent),
            stroke = if (p.stroke) SolidColor(Color.Black) else null,
            strokeLineWidth = if (p.stroke) p.strokeWidth else 0f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
    return b.build()
}

/** 图标占位路径：圆角方框（图标是美术资源，此处只放占位）。 */
private const val PLACEHOLDER_D = "M6 4h12a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z"

/** 应用用到的 Lucide 图标。 */
object LucideIcons {
    val Accessibility: ImageVector = lucide("Accessibility", PLACEHOLDER_D)
    val alarmClockOff: ImageVector = lucide("alarmClockOff", PLACEHOLDER_D)
    val Archive: ImageVector = lucide("Archive", PLACEHOLDER_D)
    val BabyBottle: ImageVector = lucide("BabyBottle", PLACEHOLDER_D)
    val BabyDiaper: ImageVector = lucide("BabyDiaper", PLACEHOLDER_D)
    val Bath: ImageVector = lucide("Bath", PLACEHOLDER_D)
    val Bell: ImageVector = lucide("Bell", PLACEHOLDER_D)
    val BookOpen: ImageVector = lucide("BookOpen", PLACEHOLDER_D)
    val Calendar: ImageVector = lucide("Calendar", PLACEHOLDER_D)
    val calendarHeader: ImageVector = lucide("calendarHeader", PLACEHOLDER_D)
    val Check: ImageVector = lucide("Check", PLACEHOLDER_D)
    val ChevronDown: ImageVector = lucide("ChevronDown", PLACEHOLDER_D)
    val ChevronLeft: ImageVector = lucide("ChevronLeft", PLACEHOLDER_D)
    val ChevronRight: ImageVector = lucide("ChevronRight", PLACEHOLDER_D)
    val Clock3: ImageVector = lucide("Clock3", PLACEHOLDER_D)
    val Copy: ImageVector = lucide("Copy", PLACEHOLDER_D)
    val Crown: ImageVector = lucide("Crown", PLACEHOLDER_D)
    val Download: ImageVector = lucide("Download", PLACEHOLDER_D)
    val Droplet: ImageVector = lucide("Droplet", PLACEHOLDER_D)
    val Eye: ImageVector = lucide("Eye", PLACEHOLDER_D)
    val EyeOff: ImageVector = lucide("EyeOff", PLACEHOLDER_D)
    val filterHeader: ImageVector = lucide("filterHeader", PLACEHOLDER_D)
    val Footprints: ImageVector = lucide("Footprints", PLACEHOLDER_D)
    val GripVertical: ImageVector = lucide("GripVertical", PLACEHOLDER_D)
    val Heart: ImageVector = lucide("Heart", PLACEHOLDER_D)
    val HeartStroke: ImageVector = lucide("HeartStroke", PLACEHOLDER_D)
    val image: ImageVector = lucide("image", PLACEHOLDER_D)
    val KeyRound: ImageVector = lucide("KeyRound", PLACEHOLDER_D)
    val Languages: ImageVector = lucide("Languages", PLACEHOLDER_D)
    val LayoutGrid: ImageVector = lucide("LayoutGrid", PLACEHOLDER_D)
    val Lock: ImageVector = lucide("Lock", PLACEHOLDER_D)
    val lockKeyhole: ImageVector = lucide("lockKeyhole", PLACEHOLDER_D)
    val LogOut: ImageVector = lucide("LogOut", PLACEHOLDER_D)
    val mail: ImageVector = lucide("mail", PLACEHOLDER_D)
    val MessageSquareWarning: ImageVector = lucide("MessageSquareWarning", PLACEHOLDER_D)
    val Mic: ImageVector = lucide("Mic", PLACEHOLDER_D)
    val Moon: ImageVector = lucide("Moon", PLACEHOLDER_D)
    val Music: ImageVector = lucide("Music", PLACEHOLDER_D)
    val Pause: ImageVector = lucide("Pause", PLACEHOLDER_D)
    val Pencil: ImageVector = lucide("Pencil", PLACEHOLDER_D)
    val PencilRuler: ImageVector = lucide("PencilRuler", PLACEHOLDER_D)
    val Pill: ImageVector = lucide("Pill", PLACEHOLDER_D)
    val Pipette: ImageVector = lucide("Pipette", PLACEHOLDER_D)
    val play: ImageVector = lucide("play", PLACEHOLDER_D)
    val Plus: ImageVector = lucide("Plus", PLACEHOLDER_D)
    val QrCode: ImageVector = lucide("QrCode", PLACEHOLDER_D)
    val RefreshCw: ImageVector = lucide("RefreshCw", PLACEHOLDER_D)
    val RotateCcw: ImageVector = lucide("RotateCcw", PLACEHOLDER_D)
    val scanLine: ImageVector = lucide("scanLine", PLACEHOLDER_D)
    val ScrollText: ImageVector = lucide("ScrollText", PLACEHOLDER_D)
    val settingsHeader: ImageVector = lucide("settingsHeader", PLACEHOLDER_D)
    val Share2: ImageVector = lucide("Share2", PLACEHOLDER_D)
    val Sprout: ImageVector = lucide("Sprout", PLACEHOLDER_D)
    val Star: ImageVector = lucide("Star", PLACEHOLDER_D)
    val Sun: ImageVector = lucide("Sun", PLACEHOLDER_D)
    val Syringe: ImageVector = lucide("Syringe", PLACEHOLDER_D)
    val TextCursorInput: ImageVector = lucide("TextCursorInput", PLACEHOLDER_D)
    val Thermometer: ImageVector = lucide("Thermometer", PLACEHOLDER_D)
    val ticket: ImageVector = lucide("ticket", PLACEHOLDER_D)
    val Trash2: ImageVector = lucide("Trash2", PLACEHOLDER_D)
    val Type: ImageVector = lucide("Type", PLACEHOLDER_D)
    val Undo2: ImageVector = lucide("Undo2", PLACEHOLDER_D)
    val UserRound: ImageVector = lucide("UserRound", PLACEHOLDER_D)
    val Users: ImageVector = lucide("Users", PLACEHOLDER_D)
    val UserX: ImageVector = lucide("UserX", PLACEHOLDER_D)
    val Utensils: ImageVector = lucide("Utensils", PLACEHOLDER_D)
    val Vote: ImageVector = lucide("Vote", PLACEHOLDER_D)
    val X: ImageVector = lucide("X", PLACEHOLDER_D)

    private val custom = mutableMapOf<String, ImageVector>()

    /** 自定义类型图标键（CustomTypeIcons.ALL）→ 图标。 */
    fun byName(iconKey: String): ImageVector = when (iconKey) {
        "star" -> Star
        "sun" -> Sun
        "moon" -> Moon
        "droplet" -> Droplet
        "heart" -> Heart
        "pencil" -> Pencil
        "book" -> BookOpen
        "music" -> Music
        "footprints" -> Footprints
        "bath" -> Bath
        "pill" -> Pill
        "thermometer" -> Thermometer
        "utensils" -> Utensils
        else -> custom.getOrPut(iconKey) { lucide(iconKey, p(PLACEHOLDER_D)) }
    }
}
