/*
 * Builds the record and the custom payload saved while a custom timer session is still live. The
 * result is either an edit of the session's existing record or a fresh record.
 */
@file:JvmName("CustomTimerKt")

package com.cyvador.bubbook.ui.custom

import com.cyvador.bubbook.data.traces.CustomRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.ui.record.endedTimerSeconds
import java.util.UUID

/**
 * 组装自定义“计时中保存/修改”的新版本。
 * - 无原记录：生成新 id；
 * - 有原记录：沿用原记录并更新时间、备注与照片。
 */
internal fun buildLiveCustomSave(
    state: CustomTimerState,
    now: Long,
    existing: TraceEntity?,
): Pair<TraceEntity, CustomRecordData> {
    val babyId = checkNotNull(state.sessionBabyId) { "自定义计时缺少宝宝" }
        .let(UUID::fromString)
    val sessionTraceId = state.sessionTraceId?.let(UUID::fromString)
    // Passes only when existing and sessionTraceId are both null or their ids match, so a session
    // tied to a record cannot save without that record.
    check(existing?.id == sessionTraceId) { "自定义原记录不存在或已不可见" }
    check(
        existing == null ||
            (!existing.deleted && existing.babyId == babyId && existing.type == "custom"),
    ) { "自定义原记录与当前会话不符" }
    val elapsedSec = endedTimerSeconds(state.sessionStartedAtMs, now)
    val data = CustomRecordData(
        customTypeId = state.customTypeId,
        name = state.name,
        icon = state.icon,
        color = state.color,
        time = state.sessionStartedAtMs,
        tag = state.tag,
        startTime = state.sessionStartedAtMs,
        endTime = now,
        durationSec = elapsedSec,
    )
    val note = state.note
    val photo = state.photoPath
    // An existing record keeps its id, baby and type and only takes the new timestamp, note and
    // photo. Otherwise a record with a new random id is made.
    val trace = existing?.copy(
        time = now,
        note = note,
        photoPath = photo,
    ) ?: TraceEntity(
        id = UUID.randomUUID(),
        babyId = babyId,
        type = "custom",
        time = now,
        recordData = "",
        note = note,
        photoPath = photo,
    )
    return trace to data
}
