/*
 * Maps an overlay key to its ball colors: three fixed keys return set palettes, and any key
 * starting with "custom:" builds colors from the supplied hex. Any other key fails with an
 * IllegalStateException.
 */
package com.cyvador.bubbook.ui.feed

import androidx.compose.ui.graphics.Color
import com.cyvador.bubbook.ui.custom.customColor
import com.cyvador.bubbook.ui.theme.DayPalette

/** 三个内置悬浮窗各自的球色 + 自定义悬浮球的配色。 */
fun overlayBallFace(key: String, customHex: String? = null): OverlayBallFace = when (key) {
    "breast" -> OverlayBallFace(
        bg = Color(0xFFE3A397),
        rim = Color(0xFF9A5E55),
        on = Color(0xFF3E2420),
        sub = Color(0xFF6A3E37),
    )
    "walk" -> OverlayBallFace(
        bg = Color(0xFF9DBFA6),
        rim = Color(0xFF557A60),
        on = Color(0xFF1E3626),
        sub = Color(0xFF34503C),
    )
    "sleep" -> OverlayBallFace(
        bg = DayPalette.stickerLive,
        rim = DayPalette.stickerLiveRim,
        on = DayPalette.onStickerLive,
        sub = DayPalette.stickerLiveSub,
    )
    else -> {
        // custom:...：以传入颜色为底，描边取其 RGB 的 60%（不透明）。
        check(key.startsWith("custom:")) { "未知悬浮窗: $key" }
        // A custom key without customHex throws an IllegalStateException, so callers must always
        // pass the hex together with custom keys.
        val accent = customColor(checkNotNull(customHex) { "自定义悬浮球缺少颜色" })
        // The rim scales each channel by 0.6, so channels 1.0, 0.5 and 0.0 become 0.6, 0.3 and
        // 0.0. Alpha is left at its opaque default, so even a translucent accent gets a solid rim.
        OverlayBallFace(
            bg = accent,
            rim = Color(red = accent.red * 0.6f, green = accent.green * 0.6f, blue = accent.blue * 0.6f),
            on = Color.White,
            sub = Color.White.copy(alpha = 0.85f),
        )
    }
}
