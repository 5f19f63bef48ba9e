/*
 * Draws a themed shadow for cards and controls: appShadow reads the current palette, fills any
 * null alpha or color from the private day/night defaults and palette.shadow, then adds a border
 * chosen by mode.
 */
package com.cyvador.bubbook.ui.theme

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

/**
 * 投影默认 alpha，按 day / night 各一档。
 */
private object Shadow {
    const val dayAmbient = 0.08f
    const val daySpot = 0.16f
    const val nightAmbient = 0.35f
    const val nightSpot = 0.4f
}

/**
 * 卡片/控件投影，强度从 [LocalAppPalette] 按 day / night 自取。
 * - day：投影后叠 [AppBorder.dayRimStroke] 细描边（[dayRim]=false 关闭）；
 * - night：投影后叠 [AppBorder.hairline] 极淡描边（[hairline]=false 关闭）。
 * [ambientAlpha] / [spotAlpha] / [color] 为 null 时按主题取默认值，阴影色默认 palette.shadow。
 */
@Composable
fun Modifier.appShadow(
    elevation: Dp = AppElevation.card,
    shape: Shape = RoundedCornerShape(AppRadius.card),
    ambientAlpha: Float? = null,
    spotAlpha: Float? = null,
    color: Color? = null,
    hairline: Boolean = true,
    dayRim: Boolean = true,
): Modifier {
    val palette = LocalAppPalette.current
    // For example, day mode with no overrides gives ambient 0.08 and spot 0.16; night mode with
    // spotAlpha = 0.2 gives 0.35 and 0.2.
    val ambient = ambientAlpha ?: if (palette.night) Shadow.nightAmbient else Shadow.dayAmbient
    val spot = spotAlpha ?: if (palette.night) Shadow.nightSpot else Shadow.daySpot
    val c = color ?: palette.shadow
    // copy(alpha) replaces the base color's own alpha, and clip = false leaves content unclipped
    // by the shape.
    var m = this.shadow(
        elevation = elevation,
        shape = shape,
        clip = false,
        ambientColor = c.copy(alpha = ambient),
        spotColor = c.copy(alpha = spot),
    )
    // The flags are mode-specific: dayRim has no effect at night, and hairline has none by day.
    if (palette.night) {
        if (hairline) m = m.border(AppBorder.hairline, palette.hairline(), shape) // 夜间极淡描边显轮廓
    } else if (dayRim) {
        m = m.border(AppBorder.dayRimStroke, borderSubtle, shape) // 日间浅描边兜对比
    }
    return m
}
