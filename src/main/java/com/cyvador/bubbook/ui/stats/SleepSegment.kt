package com.cyvador.bubbook.ui.stats

/** 单日内一段睡眠：当天内的起止小时。 */
data class SleepSegment(val startHour: Float, val endHour: Float)
