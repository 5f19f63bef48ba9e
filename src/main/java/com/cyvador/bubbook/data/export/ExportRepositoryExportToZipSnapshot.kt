/*
 * Gathers all records tied to the resolved babies into one export snapshot. Each DAO is queried
 * with the baby ID list, except supplies, which are keyed by owner.
 */
package com.cyvador.bubbook.data.export

/** Loads the current baby's or all babies' data for export. */
internal suspend fun ExportRepository.collectExportSnapshot(scope: ExportScope): ExportRepository.ExportSnapshot {
    val babies = resolveBabies(scope)
    // An empty result is an error, with a different message depending on whether the scope was the
    // current baby or all babies.
    if (babies.isEmpty()) {
        throw IllegalStateException(
            if (scope == ExportScope.CURRENT) "当前没有宝宝，无法导出" else "没有可导出的宝宝",
        )
    }
    val babyIds = babies.map { it.id }
    val traces = traceDao.getByBabyIds(babyIds).filter { !it.deleted }
    val plans = vaccinePlanDao.getByBabyIds(babyIds)
    val lots = lotDao.getByBabyIds(babyIds).filter { !it.deleted }
    val reminders = reminderDao.getActiveByBabyIds(babyIds)
    val checklist = checklistDao.getActiveByBabyIds(babyIds)
    // Supplies belong to owners rather than babies, so distinct keeps an owner ID from repeating
    // when several babies share one owner.
    val ownerIds = babies.map { it.ownerUserId }.distinct()
    val supplies = supplyDao.getByOwnerIds(ownerIds).filter { !it.deleted }
    val customTypes = customTypeDao.getActiveByBabyIds(babyIds)
    val packs = packDao.getActiveByBabyIds(babyIds)
    val packItems = packDao.getActiveItemsByBabyIds(babyIds)
    val packSections = packDao.getActiveSectionsByBabyIds(babyIds)

    return ExportRepository.ExportSnapshot(
        babies,
        traces,
        plans,
        lots,
        reminders,
        checklist,
        supplies,
        customTypes,
        packs,
        packItems,
        packSections,
    )
}
