package com.cyvador.bubbook.ui.home

/** 节奏轨道上的区段，以占比坐标表示起止。 */
data class RhythmSpan(val startFrac: Float, val endFrac: Float)
