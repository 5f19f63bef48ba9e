package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.traces.RecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import java.util.UUID

/**
 * 节奏面板的原料：已落盘的记录 [recent]，再加睡眠、散步、喂奶三类"进行中"的开始时刻（毫秒）。
 *
 * 进行中的段可带上所属记录的 id；为 null 表示还没有对应的记录。
 */
data class RhythmSource(
    val recent: List<Pair<TraceEntity, RecordData>>,
    val liveSleepStartMs: Long?,
    val liveWalkStartMs: Long?,
    val liveBreastStartMs: Long?,
    /** 进行中睡眠的运行时长（秒）。 */
    val liveSleepDurationSec: Int? = null,
    /** 进行中睡眠所属记录的 id。 */
    val liveSleepSourceId: UUID? = null,
    /** 进行中散步所属记录的 id。 */
    val liveWalkSourceId: UUID? = null,
    /** 进行中喂奶所属记录的 id。 */
    val liveBreastSourceId: UUID? = null,
)
