/*
 * Fixed palette of Compose colors, plus a parser for theme colors given as hex strings. Most
 * record categories come in three matching shades: a base color, a paler Soft variant and a darker
 * Tint variant. On* colors are for content drawn over filled backgrounds.
 */
package com.cyvador.bubbook.ui.theme

import androidx.compose.ui.graphics.Color

val Bg = Color(0xFFF6EFE3)
val Surface = Color(0xFFFBF7EF)
val Surface2 = Color(0xFFECE3D3)
val Ink = Color(0xFF2E2A26)
val Ink2 = Color(0xFF6E625A)
val Ink3 = Color(0xFFA89A8C)
val Line = Color(0xFFE0D9CD)
/**
 * The leading alpha byte is below FF, so this border color is translucent and blends with whatever
 * lies under it.
 */
val BorderSubtle = Color(0x17876E5A)

val Accent = Color(0xFFE07A5F)
val AccentSoft = Color(0xFFF5D0C5)

val Breast = Color(0xFFE8A0A8)
val Bottle = Color(0xFF7EB8C9)
val BottleWater = Color(0xFF3ECFD6)
val BottleBag = Color(0xFF5A8A96)
val Diaper = Color(0xFFC4A77D)
val Growth = Color(0xFF8FBC8F)
val Sleep = Color(0xFF8B7EAB)
val SleepBar = Color(0xFF6A8B9A)
val Food = Color(0xFFD4A06A)
val Medicine = Color(0xFFC47A7A)
val Tonic = Color(0xFF8A9B4A)
val Temperature = Color(0xFFD4A04A)
val Vaccine = Color(0xFF6A9E8E)
val Inventory = Color(0xFF7A9EAE)
val Walk = Color(0xFF8EA56C)
val Bath = Color(0xFF4A8FA8)

val Ok = Color(0xFF5B9A6F)
val OkTint = Color(0xFF3D6B45)
val OkSoft = Color(0xFFE4F0E6)

val Danger = Color(0xFFC45C5C)

val BreastSoft = Color(0xFFFCE8EB)
val BottleSoft = Color(0xFFE3F2F6)
val DiaperSoft = Color(0xFFF3EDE3)
val GrowthSoft = Color(0xFFE6F3E6)
val SleepSoft = Color(0xFFEEE9F4)
val SleepBarSoft = Color(0xFFE2ECF0)
val FoodSoft = Color(0xFFF6E8D4)
val MedicineSoft = Color(0xFFF6E4E4)
val TonicSoft = Color(0xFFEEF2D6)
val TemperatureSoft = Color(0xFFF6EBD0)
val VaccineSoft = Color(0xFFDCECE6)
val InventorySoft = Color(0xFFDDE8ED)
val WalkSoft = Color(0xFFE6EDE0)
val BathSoft = Color(0xFFD7EAF0)

val BreastTint = Color(0xFFB85C68)
val BottleTint = Color(0xFF3D7A8C)
/**
 * This is an alias, not a separate color, so changing BottleTint also changes BottleCustom.
 */
val BottleCustom = BottleTint
val DiaperTint = Color(0xFF8A7349)
val GrowthTint = Color(0xFF4A7A4A)
val SleepTint = Color(0xFF5C5278)
val SleepBarTint = Color(0xFF3A5C6A)
val FoodTint = Color(0xFF8A6230)
val MedicineTint = Color(0xFF8A4545)
val TonicTint = Color(0xFF4F5C28)
val TemperatureTint = Color(0xFF8A6A20)
val VaccineTint = Color(0xFF3D6B5C)
val InventoryTint = Color(0xFF3D5C6B)
val WalkTint = Color(0xFF5E7044)
val BathTint = Color(0xFF2C6578)

val ChipSelectedText = Color(0xFF8B3A28)
val BreastSideActiveBg = Color(0xFFFFF5F6)
val SleepSideActiveBg = Color(0xFFF4F1F8)
val DangerSoft = Color(0xFFFDE8E8)

val OnAccent = Color(0xFFFFF8EE)
val OnBottle = Color(0xFF1E3A42)
val OnSleep = Color(0xFFFFFFFF)
val OnWalk = Color(0xFFFFFFFF)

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
    // value as Accent.
    return Color(rgb or 0xFF000000L)
}
