/*
 * Keeps a baby's outing packs, their sections and their items in the local Room database and asks
 * the sync engine to push local edits. Every write runs inside db.withTransaction and first loads
 * its target through livePack, liveItem, sectionWithAccess or equivalent inline checks, which
 * require the row to exist and its baby to still be returned by BabyRepository. This code never
 * deletes rows: edits and removals re-insert copies with dirty set and updatedAt advanced by
 * nextLocalChangeTime. requestSync runs only after the transaction block returns, and several
 * methods skip it when nothing changed.
 */
package com.cyvador.bubbook.data.pack

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.nextLocalChangeTime
import com.cyvador.bubbook.data.sync.SyncEngine
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class PackRepository(context: Context) {

    private val appContext = context.applicationContext
    private val db = BabyDatabase.getDatabase(appContext)
    private val dao = db.packDao()
    /**
     * Used only as an ownership gate: a null from getBabyById aborts the write before anything is
     * inserted.
     */
    private val babyRepo = BabyRepository(appContext)
    /**
     * Its requestSync is only ever called after a transaction block has returned, never from
     * inside one.
     */
    private val syncEngine = SyncEngine.get(appContext)

    /**
     * A null baby gives a flow that emits one empty list and never touches the database.
     */
    fun observePacks(babyId: UUID?): Flow<List<PackEntity>> = if (babyId == null) flowOf(emptyList()) else dao.observeActiveByBaby(babyId)

    fun observeItems(babyId: UUID?): Flow<List<PackItemEntity>> = if (babyId == null) flowOf(emptyList()) else dao.observeActiveItemsByBaby(babyId)

    fun observeItemsOf(packId: UUID): Flow<List<PackItemEntity>> = dao.observeActiveByPack(packId)

    fun observeSectionsOf(packId: UUID): Flow<List<PackSectionEntity>> = dao.observeActiveSectionsByPack(packId)

    fun observePack(id: UUID) = dao.observeById(id)

    /**
     * Seeds the preset packs for a baby, taking each display name from names by preset key.
     */
    suspend fun ensurePresets(babyId: UUID, names: Map<String, String>) {
        val changed = db.withTransaction {
            checkNotNull(babyRepo.getBabyById(babyId)) { "宝宝不存在或不属于当前用户" }
            // Any row from getByBaby blocks seeding, with no deleted filter applied here, so
            // presets go in only when the baby has no packs at all.
            if (dao.getByBaby(babyId).isNotEmpty()) return@withTransaction false
            val now = System.currentTimeMillis()
            PackKinds.PRESET_KEYS.forEachIndexed { index, key ->
                val name = names[key] ?: error("缺少预置出门包: $key")
                dao.insert(
                    PackEntity(
                        id = PackKinds.presetId(babyId, key),
                        babyId = babyId,
                        name = PackKinds.requireName(name),
                        presetKey = key,
                        sortOrder = index,
                        deleted = false,
                        dirty = true,
                        createdAt = now,
                        updatedAt = now,
                        icon = PackKinds.presetIcon(key)
                    )
                )
            }
            // The returned flag decides whether a sync is requested after the commit.
            true
        }
        if (changed) syncEngine.requestSync()
    }

    suspend fun addPack(babyId: UUID, name: String): UUID {
        val id = db.withTransaction {
            checkNotNull(babyRepo.getBabyById(babyId)) { "宝宝不存在或不属于当前用户" }
            val cleanName = PackKinds.requireName(name)
            val now = System.currentTimeMillis()
            // Only live packs count: sorts 0, 1 and 4 give 5; no live packs gives -1 + 1 = 0.
            val maxSort = dao.getByBaby(babyId).filter { !it.deleted }.maxOfOrNull { it.sortOrder } ?: -1
            val entity = PackEntity(
                id = UUID.randomUUID(),
                babyId = babyId,
                name = cleanName,
                presetKey = null,
                sortOrder = maxSort + 1,
                deleted = false,
                dirty = true,
                createdAt = now,
                updatedAt = now,
                icon = null
            )
            dao.insert(entity)
            entity.id
        }
        syncEngine.requestSync()
        return id
    }

    suspend fun setIcon(packId: UUID, icon: String?) {
        db.withTransaction {
            val pack = livePack(packId)
            val cleanIcon = PackKinds.requireIcon(icon)
            // Setting the same icon writes nothing, so updatedAt and dirty stay as they were.
            if (pack.icon == cleanIcon) return@withTransaction
            dao.insert(
                pack.copy(
                    updatedAt = nextLocalChangeTime(pack.updatedAt),
                    dirty = true,
                    icon = cleanIcon
                )
            )
        }
        syncEngine.requestSync()
    }

    suspend fun rename(packId: UUID, name: String) {
        db.withTransaction {
            val pack = livePack(packId)
            val cleanName = PackKinds.requireName(name)
            dao.insert(
                pack.copy(
                    name = cleanName,
                    updatedAt = nextLocalChangeTime(pack.updatedAt),
                    dirty = true
                )
            )
        }
        syncEngine.requestSync()
    }

    suspend fun softDeletePack(packId: UUID) {
        val changed = db.withTransaction {
            // Uses getById rather than livePack, because livePack throws on a deleted pack while
            // here a second delete just returns false.
            val pack = checkNotNull(dao.getById(packId)) { "出门包不存在" }
            checkNotNull(babyRepo.getBabyById(pack.babyId)) { "宝宝不存在或不属于当前用户" }
            if (pack.deleted) return@withTransaction false
            val updatedAt = nextLocalChangeTime(pack.updatedAt)
            dao.insert(pack.copy(deleted = true, dirty = true, updatedAt = updatedAt))
            // Sections and items are marked deleted through saveSection and saveItem, so each gets
            // its own bumped updatedAt and dirty flag.
            dao.getActiveSectionsByPack(packId).forEach { saveSection(it.copy(deleted = true)) }
            dao.getActiveItemsByPack(packId).forEach { saveItem(it.copy(deleted = true)) }
            true
        }
        if (changed) syncEngine.requestSync()
    }

    suspend fun addItem(packId: UUID, name: String, sectionId: UUID? = null): UUID {
        val id = db.withTransaction {
            val pack = livePack(packId)
            // Item names pass 30 to requireName, unlike pack and section names, which use its
            // default.
            val cleanName = PackKinds.requireName(name, PackKinds.MAX_ITEM_NAME)
            // The timestamp comes from nextLocalChangeTime with a zero baseline and serves as both
            // createdAt and updatedAt.
            val updatedAt = nextLocalChangeTime(0L)
            // A null sectionId places the item in the ungrouped area and skips the check.
            requireSectionOf(pack, sectionId)
            // Sort order counts only rows of the target section, so each section numbers from 0 on
            // its own.
            val maxSort = itemsInSection(packId, sectionId).maxOfOrNull { it.sortOrder } ?: -1
            val entity = PackItemEntity(
                id = UUID.randomUUID(),
                packId = packId,
                babyId = pack.babyId,
                name = cleanName,
                checked = false,
                sortOrder = maxSort + 1,
                deleted = false,
                dirty = true,
                createdAt = updatedAt,
                updatedAt = updatedAt,
                sectionId = sectionId
            )
            dao.insertItem(entity)
            entity.id
        }
        syncEngine.requestSync()
        return id
    }

    suspend fun setChecked(itemId: UUID, checked: Boolean) {
        db.withTransaction {
            val item = liveItem(itemId)
            if (item.checked == checked) return@withTransaction
            dao.insertItem(item.copy(checked = checked, updatedAt = nextLocalChangeTime(item.updatedAt), dirty = true))
        }
        syncEngine.requestSync()
    }

    suspend fun renameItem(itemId: UUID, name: String) {
        db.withTransaction {
            val item = checkNotNull(dao.getItemById(itemId)) { "这件东西不存在" }
            checkNotNull(babyRepo.getBabyById(item.babyId)) { "宝宝不存在或不属于当前用户" }
            // Same checks as liveItem, done inline; an unchanged name then returns without
            // writing.
            check(!item.deleted) { "已删除的东西不能改名" }
            val cleanName = PackKinds.requireName(name, PackKinds.MAX_ITEM_NAME)
            if (item.name == cleanName) return@withTransaction
            saveItem(item.copy(name = cleanName))
        }
        syncEngine.requestSync()
    }

    suspend fun clearChecked(packId: UUID) {
        val changed = db.withTransaction {
            val pack = livePack(packId)
            // Loads all active items of the baby and keeps only this pack's checked ones.
            val items = dao.getActiveItemsByBabyIds(listOf(pack.babyId))
                .filter { it.packId == packId && it.checked }
            // Nothing checked means no writes and no sync.
            if (items.isEmpty()) return@withTransaction false
            items.forEach { item ->
                dao.insertItem(
                    item.copy(
                        checked = false,
                        updatedAt = nextLocalChangeTime(item.updatedAt),
                        dirty = true
                    )
                )
            }
            true
        }
        if (changed) syncEngine.requestSync()
    }

    suspend fun softDeleteItem(itemId: UUID) {
        val changed = db.withTransaction {
            val item = checkNotNull(dao.getItemById(itemId)) { "这件东西不存在" }
            checkNotNull(babyRepo.getBabyById(item.babyId)) { "宝宝不存在或不属于当前用户" }
            // Deleting an already deleted item is a quiet no-op rather than an error.
            if (item.deleted) return@withTransaction false
            dao.insertItem(item.copy(deleted = true, updatedAt = nextLocalChangeTime(item.updatedAt), dirty = true))
            true
        }
        if (changed) syncEngine.requestSync()
    }

    suspend fun addSection(packId: UUID, name: String): UUID {
        val id = db.withTransaction {
            val pack = livePack(packId)
            val active = dao.getActiveSectionsByPack(packId)
            val now = nextLocalChangeTime(0L)
            // The new section goes after the live ones: sorts 0 and 2 give 3, none gives 0.
            val section = PackSectionEntity(
                id = UUID.randomUUID(),
                packId = packId,
                babyId = pack.babyId,
                name = PackKinds.requireName(name),
                sortOrder = (active.maxOfOrNull { it.sortOrder } ?: -1) + 1,
                deleted = false,
                dirty = true,
                createdAt = now,
                updatedAt = now
            )
            dao.insertSection(section)
            section.id
        }
        syncEngine.requestSync()
        return id
    }

    suspend fun renameSection(sectionId: UUID, name: String) {
        db.withTransaction {
            val section = sectionWithAccess(sectionId)
            check(!section.deleted) { "已删除的小标题不能改" }
            val cleanName = PackKinds.requireName(name)
            // Saved even when the name is unchanged, so updatedAt still advances.
            saveSection(section.copy(name = cleanName))
        }
        syncEngine.requestSync()
    }

    suspend fun softDeleteSection(sectionId: UUID) {
        val changed = db.withTransaction {
            val section = sectionWithAccess(sectionId)
            if (section.deleted) return@withTransaction false
            // Released items keep their old sortOrder, which was numbered inside the removed
            // section.
            saveSection(section.copy(deleted = true))
            // Items of a removed section fall back to the ungrouped area.
            dao.getActiveItemsByPack(section.packId)
                .filter { it.sectionId == sectionId }
                .forEach { saveItem(it.copy(sectionId = null)) }
            true
        }
        if (changed) syncEngine.requestSync()
    }

    suspend fun moveItem(packId: UUID, itemId: UUID, targetSectionId: UUID?, targetIndex: Int) {
        db.withTransaction {
            val pack = livePack(packId)
            requireSectionOf(pack, targetSectionId)
            val moving = checkNotNull(dao.getItemById(itemId)) { "物品不存在" }
            check(!moving.deleted && moving.packId == pack.id && moving.babyId == pack.babyId) { "物品不属于此清单" }
            // With rows A(0), B(1), C(2) and X moved to index 1, the list becomes A, X, B, C; an
            // index below 0 or above the row count makes add throw and rolls the move back.
            val targetRows = itemsInSection(packId, targetSectionId).filter { it.id != itemId }.toMutableList()
            targetRows.add(targetIndex, moving.copy(sectionId = targetSectionId))
            // Renumber the target section; the moved item is always saved.
            targetRows.forEachIndexed { index, row ->
                if (row.id == itemId || row.sortOrder != index) {
                    // In that example A is untouched, X is saved at 1, B goes 1 to 2 and C 2 to 3;
                    // rows already at their index are not rewritten.
                    saveItem(row.copy(sortOrder = index))
                }
            }
        }
        syncEngine.requestSync()
    }

    suspend fun moveItemsToSection(packId: UUID, itemIds: List<UUID>, targetSectionId: UUID?) {
        db.withTransaction {
            val pack = livePack(packId)
            requireSectionOf(pack, targetSectionId)
            // Moved rows are dropped from the target before taking its maximum, so items already
            // in the target section are appended again rather than counted.
            val moved = selectedItems(packId, itemIds)
            val movedIds = moved.map { it.id }.toSet()
            val targetRows = itemsInSection(packId, targetSectionId).filter { it.id !in movedIds }
            // Target sorts 0, 1 and 4 with two moved items give 5 and 6, in the order of itemIds.
            val nextSort = (targetRows.maxOfOrNull { it.sortOrder } ?: -1) + 1
            moved.forEachIndexed { index, item ->
                saveItem(item.copy(sectionId = targetSectionId, sortOrder = nextSort + index))
            }
        }
        syncEngine.requestSync()
    }

    suspend fun reorderSections(packId: UUID, orderedSectionIds: List<UUID>) {
        db.withTransaction {
            livePack(packId)
            val active = dao.getActiveSectionsByPack(packId).associateBy { it.id }
            // The size check catches duplicates the set check hides: [a, a, b] against sections
            // {a, b} has equal sets but size 3 versus 2.
            require(orderedSectionIds.size == active.size && orderedSectionIds.toSet() == active.keys) {
                "排序必须覆盖此清单的所有小标题"
            }
            orderedSectionIds.forEachIndexed { index, sectionId ->
                val section = active.getValue(sectionId)
                // Only sections whose position changed are rewritten.
                if (section.sortOrder != index) saveSection(section.copy(sortOrder = index))
            }
        }
        syncEngine.requestSync()
    }

    suspend fun softDeleteItems(packId: UUID, itemIds: List<UUID>) {
        db.withTransaction {
            livePack(packId)
            // Every id must be an active item of this pack, or getValue throws and nothing is
            // deleted.
            selectedItems(packId, itemIds).forEach { saveItem(it.copy(deleted = true)) }
        }
        syncEngine.requestSync()
    }

    /**
     * Rejects sections whose pack is deleted or whose baby differs from the pack's; it does not
     * reject a deleted section, which callers check themselves.
     */
    private suspend fun sectionWithAccess(sectionId: UUID): PackSectionEntity {
        val section = checkNotNull(dao.getSectionById(sectionId)) { "小标题不存在" }
        val pack = livePack(section.packId)
        check(section.babyId == pack.babyId) { "小标题不属于此宝宝" }
        return section
    }

    /**
     * Null is allowed and means ungrouped; any other id must be a live section of exactly this
     * pack and baby.
     */
    private suspend fun requireSectionOf(pack: PackEntity, sectionId: UUID?) {
        if (sectionId == null) return
        val section = checkNotNull(dao.getSectionById(sectionId)) { "小标题不存在" }
        check(!section.deleted && section.packId == pack.id && section.babyId == pack.babyId) {
            "小标题不属于此清单或已删除"
        }
    }

    // A null section means the ungrouped items of the pack.
    private suspend fun itemsInSection(packId: UUID, sectionId: UUID?): List<PackItemEntity> {
        val items = dao.getActiveItemsByPack(packId)
        if (sectionId != null) return items.filter { it.sectionId == sectionId }
        val sections = dao.getActiveSectionsByPack(packId)
        // The ungrouped set is whatever groupPackItems puts there given the active sections, so it
        // matches how the items are grouped for display.
        return groupPackItems(sections, items).ungrouped
    }

    private suspend fun selectedItems(packId: UUID, itemIds: List<UUID>): List<PackItemEntity> {
        val active = dao.getActiveItemsByPack(packId).associateBy { it.id }
        // Duplicate ids collapse to one, and an id not active in the pack throws
        // NoSuchElementException.
        return itemIds.distinct().map { active.getValue(it) }
    }

    /**
     * Shared write path for item edits, cascades and moves: callers change fields and this adds
     * the bumped timestamp and dirty flag.
     */
    private suspend fun saveItem(item: PackItemEntity) {
        dao.insertItem(item.copy(updatedAt = nextLocalChangeTime(item.updatedAt), dirty = true))
    }

    private suspend fun saveSection(section: PackSectionEntity) {
        dao.insertSection(section.copy(updatedAt = nextLocalChangeTime(section.updatedAt), dirty = true))
    }

    /**
     * Used by most pack and item writes; throws if the pack is missing, its baby is not returned,
     * or it is deleted.
     */
    private suspend fun livePack(packId: UUID): PackEntity {
        val pack = checkNotNull(dao.getById(packId)) { "出门包不存在" }
        checkNotNull(babyRepo.getBabyById(pack.babyId)) { "宝宝不存在或不属于当前用户" }
        check(!pack.deleted) { "已删除的出门包不能改" }
        return pack
    }

    /**
     * Gate for setChecked: the item must exist, belong to a returned baby and not be deleted.
     */
    private suspend fun liveItem(itemId: UUID): PackItemEntity {
        val item = checkNotNull(dao.getItemById(itemId)) { "这件东西不存在" }
        checkNotNull(babyRepo.getBabyById(item.babyId)) { "宝宝不存在或不属于当前用户" }
        check(!item.deleted) { "已删除的东西不能勾" }
        return item
    }
}
