/*
 * Defines the colors a custom type may use: a fixed palette, plus any hex produced from a hue at
 * fixed saturation and lightness. fromHue renders a hue through formatHue, then reads the hue back
 * with hueDegrees and renders it again, so that its output survives that round trip. require
 * accepts a hex only if it is in the palette or is exactly such a stable output. Every check
 * throws IllegalStateException on failure.
 */
package com.cyvador.bubbook.data.custom

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 自定义类型配色：固定色板 ALL，外加按色相生成的 HSL(h, 0.19, 0.455) 颜色。
 */
object CustomTypeColors {
    /** 默认颜色，与 TEAL 相同。 */
    const val DEFAULT = "#5E8A86"

    const val TEAL = "#5E8A86"
    const val HEMP = "#8C6A5A"
    const val PLUM = "#A35D6A"
    const val SLATE = "#4E6A7A"
    const val MOSS = "#6A7A4E"
    const val CHESTNUT = "#8A5048"

    const val INDIGO = "#5A5A78"
    const val WHEAT = "#A6845A"
    const val BARK = "#6A5A48"
    const val CLAY = "#B56B5A"
    const val APRICOT = "#C4926A"
    const val SAGE = "#7A9A72"
    const val MIST = "#6A7A9A"
    const val MAUVE = "#8A6A8A"
    const val TERRA = "#9A6A58"
    const val PINE = "#5A6A58"

    /** 固定色板。 */
    val ALL: List<String> = listOf(
        TEAL, HEMP, PLUM, SLATE, MOSS, CHESTNUT,
        INDIGO, WHEAT, BARK, CLAY, APRICOT, SAGE, MIST, MAUVE, TERRA, PINE,
    )
    /**
     * Every hue-derived color shares these two values, so a hue alone picks one hex; changing
     * either means earlier fromHue outputs may no longer pass require.
     */
    const val HUE_SATURATION = 0.19f
    const val HUE_LIGHTNESS = 0.455f

    /** 只接受色板内的颜色，或能由 fromHue 原样再现的 hex。 */
    fun require(color: String) {
        // The pattern guard runs before hueDegrees, so a lowercase or malformed hex is rejected
        // here with this message.
        check(color in ALL || (color.matches(HEX) && fromHue(hueDegrees(color)) == color)) {
            "未知自定义颜色: $color"
        }
    }

    /** 色相角度，[0, 360)；灰色（R=G=B）返回 0。 */
    fun hueDegrees(hex: String): Float {
        check(hex.matches(HEX)) { "未知自定义颜色: $hex" }
        val rgb = hex.removePrefix("#").toInt(16)
        val r = (rgb shr 16 and 0xFF) / 255f
        val g = (rgb shr 8 and 0xFF) / 255f
        val b = (rgb and 0xFF) / 255f
        val mx = max(r, max(g, b))
        val chroma = mx - min(r, min(g, b))
        if (chroma == 0f) return 0f
        val raw = when (mx) {
            // In the red sector, g < b gives a negative value: for #FF0080 this is about -0.5 * 60
            // = -30, and the +360 wrap below turns it into about 330.
            r -> ((g - b) / chroma) % 6f
            g -> (b - r) / chroma + 2f
            else -> (r - g) / chroma + 4f
        } * 60f
        return (raw + 360f) % 360f
    }

    /** 色相 → hex；经一次往返后须收敛到稳定值，否则失败。 */
    fun fromHue(hue: Float): String {
        // The double modulo maps any input into [0, 360): -30 becomes 330, and 720 becomes 0.
        val canonical = formatHue((hue % 360f + 360f) % 360f)
        // Rounding each channel to 8 bits shifts the hue slightly, so the rendered color is
        // measured again and re-rendered from its own hue.
        val refilled = formatHue(hueDegrees(canonical))
        if (refilled == canonical) return canonical
        // Only a second pass is tried; if that pass still moves, the hue is rejected instead of
        // returning a color that require would refuse.
        check(formatHue(hueDegrees(refilled)) == refilled) { "色相无法收成稳定颜色: $hue" }
        return refilled
    }

    // HSL(h, 0.19, 0.455) → sRGB hex。
    private fun formatHue(hue: Float): String {
        // With lightness 0.455 and saturation 0.19, chroma is 0.91 * 0.19 = 0.1729, and match
        // below is 0.455 - 0.08645 = 0.36855.
        val chroma = (1f - abs(2 * HUE_LIGHTNESS - 1f)) * HUE_SATURATION
        val second = chroma * (1f - abs((hue / 60f) % 2f - 1f))
        val match = HUE_LIGHTNESS - chroma / 2f
        val (r, g, b) = when {
            hue < 60f -> Triple(chroma, second, 0f)
            hue < 120f -> Triple(second, chroma, 0f)
            hue < 180f -> Triple(0f, chroma, second)
            hue < 240f -> Triple(0f, second, chroma)
            hue < 300f -> Triple(second, 0f, chroma)
            else -> Triple(chroma, 0f, second)
        }
        // At hue 0, red is (0.1729 + 0.36855) * 255 ≈ 138 and the other two channels are 0.36855 *
        // 255 ≈ 94, giving #8A5E5E.
        return "#%02X%02X%02X".format(
            (r + match).times(255).roundToInt().coerceIn(0, 255),
            (g + match).times(255).roundToInt().coerceIn(0, 255),
            (b + match).times(255).roundToInt().coerceIn(0, 255),
        )
    }
    /**
     * Uppercase only, with the leading #, which is the same format that formatHue writes.
     */
    private val HEX = Regex("^#[0-9A-F]{6}$")
}
