/*
 * Checks that restoring a trace cannot leave two diaries on one day, then passes the restore to
 * the inventory.
 */
package com.cyvador.bubbook.data.traces

import com.cyvador.bubbook.data.babies.BabyEntity
import java.util.UUID

/** Restores a deleted trace; a diary is only restored if its day has no diary yet. */
internal suspend fun TraceRepository.restore(
    existing: TraceEntity,
    id: UUID,
    baseUpdatedAt: Long,
    baby: BabyEntity,
) {
    if (existing.type == "diary") {
        val restoredDay = (RecordDataCodec.decode(existing.type, existing.recordData) as DiaryRecordData).day
        // If the baby's current diaries already include the decoded day, check throws
        // IllegalStateException and the inventory is never called.
        check(DiaryRules.byDay(existing.babyId, dao.getDiaries(existing.babyId))[restoredDay] == null) { "这一天已有日记" }
    }
    // Passes the baby's owner and the current clock time along with the id and the base timestamp.
    inventory.restore(id, baseUpdatedAt, baby.ownerUserId, System.currentTimeMillis())
}
