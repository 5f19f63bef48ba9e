package com.cyvador.bubbook.data.datastore

import kotlin.ranges.IntRange

/** 奶量与睡眠的月龄参考区间；null = 未自定义。 */
data class StatsReferencePreferences(
    val enabled: Boolean = true,
    val customMilk: IntRange? = null,
    val customSleep: IntRange? = null,
)
