/*
 * Today's four counters, plus a flag telling whether any is set.
 */
package com.cyvador.bubbook.ui.home

/**
 * 今日小计。
 * - feedCount：喂奶次数；breastMinutes：母乳总分钟；bottleMl：瓶喂总毫升；diaperCount：换尿布次数。
 */
data class HomeNoteTodayTotals(
    val feedCount: Int,
    val breastMinutes: Int,
    val bottleMl: Int,
    val diaperCount: Int
) {
    /**
     * Only strictly positive values count.
     */
    val hasAny: Boolean get() = feedCount > 0 || breastMinutes > 0 || bottleMl > 0 || diaperCount > 0
}
