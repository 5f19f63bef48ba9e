/*
 * Every field has a default, so a no-argument instance reads as signed out, widget unusable, no
 * last record and a zero count.
 */
package com.cyvador.bubbook.ui.widgets

import com.cyvador.bubbook.data.traces.BottleRecordData

data class BottlePanelData(
    val signedIn: Boolean = false,
    val binding: String? = null,
    val babyName: String? = null,
    val canUseWidget: Boolean = false,
    val lastTraceId: String? = null,
    val lastTimeMs: Long? = null,
    /** 最近一条喂奶记录。 */
    val last: BottleRecordData? = null,
    /** 今日喂奶次数。 */
    val todayCount: Int = 0,
)
