/*
 * One complete colour set of the theme: Palette.kt builds the day and the night instance.
 */
package com.cyvador.bubbook.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class AppPalette(
    val night: Boolean,
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val line: Color,
    val line2: Color,
    val shadow: Color,
    val inkInverse: Color,
    val accent: Color,
    val accentSoft: Color,
    val onAccent: Color,
    val breast: Color,
    val bottle: Color,
    val bottleWater: Color,
    val bottleBag: Color,
    val bottleCustom: Color,
    val diaper: Color,
    val growth: Color,
    val sleep: Color,
    val sleepBar: Color,
    val food: Color,
    val medicine: Color,
    val tonic: Color,
    val temperature: Color,
    val vaccine: Color,
    val inventory: Color,
    val walk: Color,
    val bath: Color,
    val ok: Color,
    val okTint: Color,
    val okSoft: Color,
    val danger: Color,
    val dangerSoft: Color,
    val breastSoft: Color,
    val bottleSoft: Color,
    val diaperSoft: Color,
    val growthSoft: Color,
    val sleepSoft: Color,
    val sleepBarSoft: Color,
    val foodSoft: Color,
    val medicineSoft: Color,
    val tonicSoft: Color,
    val temperatureSoft: Color,
    val vaccineSoft: Color,
    val inventorySoft: Color,
    val walkSoft: Color,
    val bathSoft: Color,
    val breastTint: Color,
    val bottleTint: Color,
    val diaperTint: Color,
    val growthTint: Color,
    val sleepTint: Color,
    val sleepBarTint: Color,
    val foodTint: Color,
    val medicineTint: Color,
    val tonicTint: Color,
    val temperatureTint: Color,
    val vaccineTint: Color,
    val inventoryTint: Color,
    val walkTint: Color,
    val bathTint: Color,
    val chipSelectedText: Color,
    val breastSideActiveBg: Color,
    val sleepSideActiveBg: Color,
    val onBottle: Color,
    val onSleep: Color,
    val onWalk: Color,
    val onSolid: Color,
    val lamp: Color,
    val lampSoft: Color,
    val coral: Color,
    val indigo: Color,
    val mustard: Color,
    val sage: Color,
    val blush: Color,
    val stickerLive: Color,
    val onStickerLive: Color,
    val stickerLiveSub: Color,
    val stickerLiveRim: Color,
    val hardShadow: Color,
    val postYellow: Color,
    val postPink: Color,
    val postGreen: Color,
    val postBlue: Color,
) {
    /** 细描边色：夜间为半透明墨色（控件 [AppBorder.NightControlAlpha]，纸张 [AppBorder.NightPaperAlpha]），日间为 [borderSubtle]。 */
    /** 弹层下的半透明遮罩色。 */
    val scrim: Color get() = shadow

    /** 轨道/衬底色。 */
    val track: Color get() = surface2

    // Only the night branch uses ink and the control flag: controls and paper get different alphas
    // of the same ink colour. By day the flag is ignored and both kinds of call return
    // borderSubtle.
    fun hairline(control: Boolean = false): Color =
        if (night) ink.copy(alpha = if (control) AppBorder.NightControlAlpha else AppBorder.NightPaperAlpha) else borderSubtle
}
