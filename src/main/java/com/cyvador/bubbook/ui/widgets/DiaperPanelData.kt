package com.cyvador.bubbook.ui.widgets

import com.cyvador.bubbook.data.traces.DiaperRecordData

/** One diaper status panel payload. */
data class DiaperPanelData(
    val signedIn: Boolean = false,
    val binding: String? = null,
    val babyName: String? = null,
    val canUseWidget: Boolean = false,
    val lastTraceId: String? = null,
    val lastTimeMs: Long? = null,
    val last: DiaperRecordData? = null,
    val todayCount: Int = 0,
)
