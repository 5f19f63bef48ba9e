/*
 * Fixed palette of Compose colors, plus a parser for theme colors given as hex strings. Most
 * record categories come in three matching shades: a base color, a paler Soft variant and a darker
 * Tint variant. On* colors are for content drawn over filled backgrounds.
 */
package com.cyvador.bubbook.ui.theme

import androidx.compose.ui.graphics.Color

val bg = Color(0xFFF6EFE3)
val surface = Color(0xFFFBF7EF)
val surface2 = Color(0xFFECE3D3)
val ink = Color(0xFF2E2A26)
val ink2 = Color(0xFF6E625A)
val ink3 = Color(0xFFA89A8C)
val line = Color(0xFFE0D9CD)
/**
 * The leading alpha byte is below FF, so this border color is translucent and blends with whatever
 * lies under it.
 */
val borderSubtle = Color(0x17876E5A)

val accent = Color(0xFFE07A5F)
val accentSoft = Color(0xFFF5D0C5)

val breast = Color(0xFFE8A0A8)
val bottle = Color(0xFF7EB8C9)
val bottleWater = Color(0xFF3ECFD6)
val bottleBag = Color(0xFF5A8A96)
val diaper = Color(0xFFC4A77D)
val growth = Color(0xFF8FBC8F)
val sleep = Color(0xFF8B7EAB)
val sleepBar = Color(0xFF6A8B9A)
val food = Color(0xFFD4A06A)
val medicine = Color(0xFFC47A7A)
val tonic = Color(0xFF8A9B4A)
val temperature = Color(0xFFD4A04A)
val vaccine = Color(0xFF6A9E8E)
val inventory = Color(0xFF7A9EAE)
val walk = Color(0xFF8EA56C)
val bath = Color(0xFF4A8FA8)

val ok = Color(0xFF5B9A6F)
val okTint = Color(0xFF3D6B45)
val okSoft = Color(0xFFE4F0E6)

val danger = Color(0xFFC45C5C)

val breastSoft = Color(0xFFFCE8EB)
val bottleSoft = Color(0xFFE3F2F6)
val diaperSoft = Color(0xFFF3EDE3)
val growthSoft = Color(0xFFE6F3E6)
val sleepSoft = Color(0xFFEEE9F4)
val sleepBarSoft = Color(0xFFE2ECF0)
val foodSoft = Color(0xFFF6E8D4)
val medicineSoft = Color(0xFFF6E4E4)
val tonicSoft = Color(0xFFEEF2D6)
val temperatureSoft = Color(0xFFF6EBD0)
val vaccineSoft = Color(0xFFDCECE6)
val inventorySoft = Color(0xFFDDE8ED)
val walkSoft = Color(0xFFE6EDE0)
val bathSoft = Color(0xFFD7EAF0)

val breastTint = Color(0xFFB85C68)
val bottleTint = Color(0xFF3D7A8C)
/**
 * This is an alias, not a separate color, so changing bottleTint also changes bottleCustom.
 */
val bottleCustom = bottleTint
val diaperTint = Color(0xFF8A7349)
val growthTint = Color(0xFF4A7A4A)
val sleepTint = Color(0xFF5C5278)
val sleepBarTint = Color(0xFF3A5C6A)
val foodTint = Color(0xFF8A6230)
val medicineTint = Color(0xFF8A4545)
val tonicTint = Color(0xFF4F5C28)
val temperatureTint = Color(0xFF8A6A20)
val vaccineTint = Color(0xFF3D6B5C)
val inventoryTint = Color(0xFF3D5C6B)
val walkTint = Color(0xFF5E7044)
val bathTint = Color(0xFF2C6578)

val chipSelectedText = Color(0xFF8B3A28)
val breastSideActiveBg = Color(0xFFFFF5F6)
val sleepSideActiveBg = Color(0xFFF4F1F8)
val dangerSoft = Color(0xFFFDE8E8)

val onAccent = Color(0xFFFFF8EE)
val onBottle = Color(0xFF1E3A42)
val onSleep = Color(0xFFFFFFFF)
val onWalk = Color(0xFFFFFFFF)

/**
 * These have separate day and night values, unlike the single-valued colors above.
 */
val PoopFillDay = Color(0xFFB88456)
val PoopFillNight = Color(0xFF8C6848)
val PoopLiveDay = Color(0xFFD4956A)
val PoopLiveNight = Color(0xFFC69A72)

/** 解析 "#RRGGBB" 为不透明颜色 */
fun parseThemeColor(hex: String): Color {
    // Only the exact seven-character form is accepted, so input such as "#FFF" or "#AARRGGBB"
    // fails here with IllegalArgumentException.
    require(hex.length == 7 && hex[0] == '#') { "主题色必须是 #RRGGBB 格式: $hex" }
    // Non-hex digits make toLongOrNull return null, which error turns into an
    // IllegalStateException.
    val rgb = hex.substring(1).toLongOrNull(16) ?: error("非法主题色: $hex")
    // Alpha is forced to full: "#E07A5F" parses to 0xE07A5F, and OR-ing gives 0xFFE07A5F, the same
    // value as accent.
    return Color(rgb or 0xFF000000L)
}
