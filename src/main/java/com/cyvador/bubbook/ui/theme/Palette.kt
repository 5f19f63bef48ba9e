/*
 * Defines the two fixed color sets the theme hands out, a day set and a night set of the same
 * AppPalette type, plus a composition local that carries the active set and a selector between
 * them. Code such as appShadow reads colors through LocalAppPalette.current, so a subtree sees
 * whichever instance a provider supplies, and the day set when none does. Both sets share the
 * category main colors, so switching mode changes backgrounds, ink, lines and soft fills but keeps
 * the category hues.
 */
package com.cyvador.bubbook.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The day set takes nearly every slot from the top-level color value of the same name. Editing one
 * of those values therefore changes day mode, and night mode too for the main colors both sets
 * share. Only line2, shadow, and the slots from onSolid onward are written as literals here.
 * inkInverse is the ordinary ink, and each Tint slot points to its own tint value rather than to
 * the category main color.
 */
val DayPalette = AppPalette(
    night = false,
    bg = bg,
    surface = surface,
    surface2 = surface2,
    ink = ink,
    ink2 = ink2,
    ink3 = ink3,
    line = line,
    line2 = Color(0xFFE0D9CD),
    shadow = Color(0x592E2A26),
    inkInverse = ink,
    accent = accent,
    accentSoft = accentSoft,
    onAccent = onAccent,
    breast = breast,
    bottle = bottle,
    bottleWater = bottleWater,
    bottleBag = bottleBag,
    bottleCustom = bottleCustom,
    diaper = diaper,
    growth = growth,
    sleep = sleep,
    sleepBar = sleepBar,
    food = food,
    medicine = medicine,
    tonic = tonic,
    temperature = temperature,
    vaccine = vaccine,
    inventory = inventory,
    walk = walk,
    bath = bath,
    ok = ok,
    okTint = okTint,
    okSoft = okSoft,
    danger = danger,
    dangerSoft = dangerSoft,
    breastSoft = breastSoft,
    bottleSoft = bottleSoft,
    diaperSoft = diaperSoft,
    growthSoft = growthSoft,
    sleepSoft = sleepSoft,
    sleepBarSoft = sleepBarSoft,
    foodSoft = foodSoft,
    medicineSoft = medicineSoft,
    tonicSoft = tonicSoft,
    temperatureSoft = temperatureSoft,
    vaccineSoft = vaccineSoft,
    inventorySoft = inventorySoft,
    walkSoft = walkSoft,
    bathSoft = bathSoft,
    breastTint = breastTint,
    bottleTint = bottleTint,
    diaperTint = diaperTint,
    growthTint = growthTint,
    sleepTint = sleepTint,
    sleepBarTint = sleepBarTint,
    foodTint = foodTint,
    medicineTint = medicineTint,
    tonicTint = tonicTint,
    temperatureTint = temperatureTint,
    vaccineTint = vaccineTint,
    inventoryTint = inventoryTint,
    walkTint = walkTint,
    bathTint = bathTint,
    chipSelectedText = chipSelectedText,
    breastSideActiveBg = breastSideActiveBg,
    sleepSideActiveBg = sleepSideActiveBg,
    onBottle = onBottle,
    onSleep = onSleep,
    onWalk = onWalk,
    onSolid = Color.White,
    lamp = Color(0xFFD4A05A),
    lampSoft = Color(0xFFE8C48A),
    coral = Color(0xFFE07A5F),
    indigo = Color(0xFF4A5A9A),
    mustard = Color(0xFFE6AE4A),
    sage = Color(0xFF7FA48C),
    blush = Color(0xFFF0B4A8),
    stickerLive = Color(0xFF4A5A9A),
    onStickerLive = Color(0xFFFBF7EF),
    stickerLiveSub = Color(0xFFF3DDB0),
    stickerLiveRim = Color(0xFF1F264A),
    hardShadow = Color(0xFF2E2A26),
    postYellow = Color(0xFFF5D98F),
    postPink = Color(0xFFF6C9BE),
    postGreen = Color(0xFFCFE0D2),
    postBlue = Color(0xFFCDD3EC),
)

/**
 * The night set writes its own literals for backgrounds, ink, lines, accent, the soft fills and
 * most trailing slots. It keeps the day set's category main colors, ok, okTint, danger and the
 * onBottle, onSleep and onWalk values, so those look identical in both modes. line and line2 hold
 * the same color here, so anything drawn with line2 looks the same as line at night. inkInverse is
 * Color.Black, while the day set uses ink.
 */
val NightPalette = AppPalette(
    night = true,
    bg = Color(0xFF1C1B2E),
    surface = Color(0xFF26253C),
    surface2 = Color(0xFF302F48),
    ink = Color(0xFFEDE3D1),
    ink2 = Color(0xFFADA28F),
    ink3 = Color(0xFF6F6A7E),
    line = Color(0xFF2F2D3D),
    line2 = Color(0xFF2F2D3D),
    shadow = Color(0x80100F1C),
    inkInverse = Color.Black,
    accent = Color(0xFFD4A05A),
    accentSoft = Color(0xFF3A3020),
    onAccent = Color(0xFF2A1E0C),
    breast = breast,
    bottle = bottle,
    bottleWater = bottleWater,
    bottleBag = bottleBag,
    bottleCustom = bottleCustom,
    diaper = diaper,
    growth = growth,
    sleep = sleep,
    sleepBar = sleepBar,
    food = food,
    medicine = medicine,
    tonic = tonic,
    temperature = temperature,
    vaccine = vaccine,
    inventory = inventory,
    walk = walk,
    bath = bath,
    ok = ok,
    okTint = okTint,
    okSoft = Color(0xFF1E2A22),
    danger = danger,
    dangerSoft = Color(0xFF3A2424),
    breastSoft = Color(0xFF3A2A2E),
    bottleSoft = Color(0xFF1E2C32),
    diaperSoft = Color(0xFF2E2A24),
    growthSoft = Color(0xFF243028),
    sleepSoft = Color(0xFF2A2634),
    sleepBarSoft = Color(0xFF243038),
    foodSoft = Color(0xFF32281C),
    medicineSoft = Color(0xFF322424),
    tonicSoft = Color(0xFF2A2C20),
    temperatureSoft = Color(0xFF322C1C),
    vaccineSoft = Color(0xFF24302C),
    inventorySoft = Color(0xFF242C32),
    walkSoft = Color(0xFF243024),
    bathSoft = Color(0xFF1C2C34),
    // 夜间 tint 直接用各分类主色
    breastTint = breast,
    bottleTint = bottle,
    diaperTint = diaper,
    growthTint = growth,
    sleepTint = sleep,
    sleepBarTint = sleepBar,
    foodTint = food,
    medicineTint = medicine,
    tonicTint = tonic,
    temperatureTint = temperature,
    vaccineTint = vaccine,
    inventoryTint = inventory,
    walkTint = walk,
    bathTint = bath,
    chipSelectedText = Color(0xFFE8C48A),
    breastSideActiveBg = Color(0xFF2A2224),
    sleepSideActiveBg = Color(0xFF24202C),
    onBottle = onBottle,
    onSleep = onSleep,
    onWalk = onWalk,
    onSolid = Color.White,
    lamp = Color(0xFFD4A05A),
    lampSoft = Color(0xFFE8C48A),
    coral = Color(0xFFE59478),
    indigo = Color(0xFF8C93D1),
    mustard = Color(0xFFD4A05A),
    sage = Color(0xFF7FA48C),
    blush = Color(0xFF9E6F75),
    stickerLive = Color(0xFFD4A05A),
    onStickerLive = Color(0xFF1C1B2E),
    stickerLiveSub = Color(0xFF3A2E1A),
    stickerLiveRim = Color(0xFF1C1B2E),
    hardShadow = Color(0xFF0E0D18),
    postYellow = Color(0xFF4A4030),
    postPink = Color(0xFF4A3540),
    postGreen = Color(0xFF2F4238),
    postBlue = Color(0xFF34385A),
)

// 未提供时默认日间调色板
val LocalAppPalette: ProvidableCompositionLocal<AppPalette> = staticCompositionLocalOf { DayPalette }

/**
 * Maps the flag straight to one of the two top-level instances: true gives NightPalette and false
 * gives DayPalette. Repeated calls with the same flag return the very same object and never build
 * a new palette. Because LocalAppPalette is a static composition local, providing the other
 * instance recomposes the whole provided subtree, not just the readers.
 */
fun appPalette(dark: Boolean): AppPalette = if (dark) NightPalette else DayPalette
