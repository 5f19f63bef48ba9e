/*
 * The two writes the custom record form asks of other objects: saving a custom trace through
 * TraceRepository.save, and ending (saving) the live timer that occupies the live slot.
 */
package com.cyvador.bubbook.ui.custom

import android.content.Context
import com.cyvador.bubbook.data.traces.CustomRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.data.traces.isTimer
import com.cyvador.bubbook.ui.record.TimerSessions
import com.cyvador.bubbook.ui.timer.LiveTimerActions
import java.util.UUID

/**
 * Writes a "custom" trace: a null [traceId] adds a new row (created now), otherwise the row is
 * updated against [baseUpdatedAt]. A timed record stands at its end, a point record at its time.
 */
suspend fun TraceRepository.saveCustom(
    traceId: UUID?,
    babyId: UUID,
    data: CustomRecordData,
    note: String,
    photoPath: String,
    createdAt: Long,
    baseUpdatedAt: Long,
): TraceEntity {
    val trace = TraceEntity(
        id = traceId ?: UUID.randomUUID(),
        babyId = babyId,
        type = "custom",
        time = if (data.isTimer()) data.endTime ?: error("计时缺少结束") else data.time,
        recordData = "",
        note = note.trim(),
        photoPath = photoPath,
        createdAt = if (traceId != null) createdAt else System.currentTimeMillis(),
    )
    return save(trace, data, traceId == null, baseUpdatedAt)
}

/** Saves the live session that keeps [except] (of custom type [exceptCustomTypeId]) from starting. */
suspend fun TimerSessions.endOccupying(context: Context, except: String, exceptCustomTypeId: String? = null) {
    val live = occupyingLive(except, exceptCustomTypeId) ?: return
    LiveTimerActions.save(context, live.type)
}
