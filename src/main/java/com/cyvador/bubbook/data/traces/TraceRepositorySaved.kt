/*
 * Saves a record edit or creation. It checks the edit against the version the caller saw, resolves
 * a diary save to its target row for the day, stamps who recorded it, and lets inventory adjust
 * stock. It then writes one dirty row. The existing row found here supplies the id, createdAt,
 * recorder and trash state, and decides whether to update or insert.
 */
package com.cyvador.bubbook.data.traces

import com.cyvador.bubbook.data.nextLocalChangeTime
import com.cyvador.bubbook.data.babies.BabyRelation
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.sync.TracePurge

suspend fun TraceRepository.saveSaved(
    trace: TraceEntity,
    isNew: Boolean,
    baseUpdatedAt: Long,
    diary: DiaryRecordData?,
    userId: String,
    data: RecordData,
    pumpLocation: String?,
    photoPath: String?,
): TraceEntity {
    // Fails before any write if the baby can't be loaded, since its ownerUserId is needed for the
    // inventory steps.
    val baby = babyRepo.getBabyById(trace.babyId)
        ?: error("记录所属宝宝不存在或不属于当前用户")
    // Conflict guard: edits must target the row exactly as the user saw it.
    var existing = if (isNew) null else requireFreshLocalTrace(dao.getById(trace.id), baseUpdatedAt)
    // A non-diary save may not replace a diary; a diary save resolves its target entry for the day
    // through DiaryRules.
    if (diary == null) {
        if (existing?.type == TraceTypes.DIARY) {
            error("不能更改日记记录类型")
        }
    } else {
        // The diary target can be an existing entry even when isNew is true, which turns this save
        // into an update of that row.
        existing = DiaryRules.targetForSave(trace.babyId, diary.day, existing, dao.getDiaries(trace.babyId))
    }
    val recordedByUserId: String
    val recordedByLabel: String
    // On edit, the recorder fields stay with the original author. Only a row with no existing
    // match is stamped from the current user's membership relation.
    if (existing != null) {
        recordedByUserId = existing.recordedByUserId
        recordedByLabel = existing.recordedByLabel
    } else {
        val role = (db.babyMemberDao().getMembership(trace.babyId, userId)
            ?: error("不是该宝宝的成员")).relation
        val stamp = try {
            BabyRelation.stamp(userId, role)
        } catch (e: IllegalStateException) {
            error(appContext.forAppLanguage().getString(BabyRelation.messageRes(e)))
        }
        recordedByUserId = stamp.first
        recordedByLabel = stamp.second
    }
    // Check whether the payload's trash state may be saved over the existing row.
    TracePurge.requireCanSave(
        isNew = isNew,
        payloadTrashedAt = trace.trashedAt,
        existingTrashedAt = existing?.trashedAt,
    )
    // A diary payload, when given, replaces data.
    val effectiveData = diary ?: data
    val normalized = normalizeInventoryLink(effectiveData, baby.ownerUserId)
    val now = System.currentTimeMillis()
    val storedData = inventory.applySaveInventory(
        existing = existing,
        desired = normalized,
        baby = baby,
        now = now,
        pumpContainerName = pumpLocation,
    )
    val toSave = trace.copy(
        // Reuse the existing row's id on edit; new rows keep the planned id.
        id = existing?.id ?: trace.id,
        dataJson = RecordDataCodec.encode(storedData),
        photoPath = photoPath,
        updatedAt = nextLocalChangeTime(existing?.updatedAt ?: 0L, now),
        createdAt = existing?.createdAt ?: now,
        dirty = true,
        // A new record is not trashed; editing an existing one keeps its trash state.
        trashedAt = if (isNew || existing == null) null else existing.trashedAt,
        recordedByUserId = recordedByUserId,
        recordedByLabel = recordedByLabel,
    )
    if (existing == null) dao.insert(toSave) else dao.update(toSave)
    return toSave
}
