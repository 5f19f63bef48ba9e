/*
 * Keeps each baby's catalog of care names and units, per kind, in the Room database. load checks
 * that the baby belongs to the current user. If it has no rows for that kind, it seeds them once
 * from the names and units held in CareNameStore plus the presets, then returns the active
 * catalog. save writes only the rows that differ. Both request a sync only after something was
 * written.
 */
package com.cyvador.bubbook.data.care

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.CareNameStore
import com.cyvador.bubbook.data.sync.SyncEngine
import java.util.UUID

/** 奶药品的持久化目录。 */
class CareCatalogRepository(context: Context) {
    private val appContext = context.applicationContext
    private val db = BabyDatabase.getDatabase(appContext)
    val dao: CareNameDao = db.careNameDao()
    private val babyRepo = BabyRepository(appContext)
    private val syncEngine = SyncEngine.get(appContext)

    suspend fun load(
        babyId: UUID,
        kind: String,
        presets: List<String>,
        presetUnits: Map<String, String>,
        defaultUnit: String,
    ): Pair<List<String>, Map<String, String>> {
        // The user id is needed only to look up the carried names and units in CareNameStore.
        val userId = babyRepo.requireCurrentUserId()
        // error throws IllegalStateException, so an unknown or foreign baby stops the call before
        // any read or write.
        babyRepo.getBabyById(babyId) ?: error("宝宝不存在或不属于当前用户")
        if (dao.getByBabyAndKind(babyId, kind).isEmpty()) {
            val babyKey = babyId.toString()
            val customs = CareNameStore.getCustomNames(appContext, kind, userId, babyKey)
            // Only medicine and tonic have stored units; every other kind passes an empty map.
            val carriedUnits = when (kind) {
                "medicine" -> CareNameStore.getMedicineUnits(appContext, userId, babyKey)
                "tonic" -> CareNameStore.getTonicUnits(appContext, userId, babyKey)
                else -> emptyMap()
            }
            val carriedMedicineSeeded = kind == "medicine" &&
                CareNameStore.isMedicineCatalogSeeded(appContext, userId, babyKey)
            // rows is empty here because the check above found no rows for this kind.
            val entities = initialCareNames(
                existing = emptyList(),
                babyId = babyId,
                kind = kind,
                legacyNames = customs,
                legacyUnits = carriedUnits,
                legacySeeded = carriedMedicineSeeded,
                presets = presets,
                presetUnits = presetUnits,
                defaultUnit = defaultUnit,
                now = System.currentTimeMillis(),
            )
            if (entities.isNotEmpty()) {
                val inserted = db.withTransaction {
                    // 并发首次 load 可能都读到空目录；这里只允许第一个写入预设。
                    if (dao.getByBabyAndKind(babyId, kind).isNotEmpty()) {
                        return@withTransaction false
                    }
                    entities.forEach { dao.insert(it) }
                    true
                }
                // A call that lost the race inserted nothing, so it does not request a sync.
                if (inserted) syncEngine.requestSync()
            }
        }

        // The catalog is read again after seeding, so every caller sees whichever seed was
        // written.
        return activeCatalog(dao.getByBabyAndKind(babyId, kind))
    }

    /** 在事务中把目录与给定名称和单位比对，写入变更项；有变更时请求同步。 */
    suspend fun save(
        babyId: UUID,
        kind: String,
        names: List<String>,
        units: Map<String, String>,
    ) {
        babyRepo.getBabyById(babyId) ?: error("宝宝不存在或不属于当前用户")
        val changed = db.withTransaction {
            val diffs = diffCareNames(
                existing = dao.getByBabyAndKind(babyId, kind),
                kind = kind,
                babyId = babyId,
                names = names,
                units = units,
                now = System.currentTimeMillis(),
            )
            diffs.forEach { dao.insert(it) }
            diffs
        }
        // If nothing differs, the transaction writes no rows and no sync is requested.
        if (changed.isNotEmpty()) syncEngine.requestSync()
    }
}
