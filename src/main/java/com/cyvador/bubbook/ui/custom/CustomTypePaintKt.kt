/*
 * Turns a custom type's hex color string into Compose colors, either plain or softened against the
 * app palette.
 */
@file:JvmName("CustomTypePaintKt")

package com.cyvador.bubbook.ui.custom

import android.graphics.Color as AndroidColor
import androidx.compose.ui.graphics.Color
import com.cyvador.bubbook.data.custom.CustomTypeColors
import com.cyvador.bubbook.ui.theme.AppPalette

/** 先校验快照色值，再解析为 Compose 颜色。 */
fun customColor(hex: String): Color {
    CustomTypeColors.require(hex)
    return Color(AndroidColor.parseColor(hex))
}

fun customSoft(hex: String, palette: AppPalette): Color {
    val base = customColor(hex)
    // 夜间以 surface 为底混入 28%，日间以 bg 为底混入 18%。
    val bg = if (palette.night) palette.surface else palette.bg
    val a = if (palette.night) 0.28f else 0.18f
    // Blends each channel linearly and keeps alpha opaque. For example, a daytime bg red of 1.0
    // and a base red of 0.0 give 0.82.
    return Color(
        bg.red * (1f - a) + base.red * a,
        bg.green * (1f - a) + base.green * a,
        bg.blue * (1f - a) + base.blue * a,
        1f,
    )
}
