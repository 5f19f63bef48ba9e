/*
 * Holds the share card's user choices: night styling, what to hide, the caption, an optional photo
 * and the growth display mode.
 */
package com.cyvador.bubbook.ui.share

import androidx.compose.ui.graphics.ImageBitmap
import com.cyvador.bubbook.ui.stats.GrowthDisplayMode

data class ShareCardState(
    val cardNight: Boolean,
    val hideName: Boolean = false,
    val hideDiaper: Boolean = false,
    val caption: String = "",
    val photo: ImageBitmap? = null,
    val growthMode: GrowthDisplayMode = GrowthDisplayMode.Both,
)
