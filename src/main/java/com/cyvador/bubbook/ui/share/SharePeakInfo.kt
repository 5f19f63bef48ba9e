/*
 * Pairs a peak's start and end hours with its count.
 */
package com.cyvador.bubbook.ui.share

data class SharePeakInfo(
    val startHour: Int,
    val endHour: Int,
    val count: Int,
)
