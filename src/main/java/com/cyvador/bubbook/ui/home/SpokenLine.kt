package com.cyvador.bubbook.ui.home

/** 一条可说出口的短语 [phrase] 及其描述，附带时长 [durationSec] 和结束时刻 [endMillis]。 */
internal data class SpokenLine(
    val phrase: String,
    val desc: String,
    val durationSec: Long?,
    val endMillis: Long?,
)
