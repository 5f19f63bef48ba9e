/*
 * Immutable snapshot of the appearance settings: mode, day and night boundary minutes, reduced
 * motion, font step and font.
 */
package com.cyvador.bubbook.data.datastore

data class AppearanceChoice(
    val mode: AppearanceMode,
    val dayMinute: Int,
    val nightMinute: Int,
    val reduceMotion: Boolean = false,
    val fontStep: FontStep = FontStep.Standard,
    val fontId: AppFontId = AppFontId.WenKai,
)
