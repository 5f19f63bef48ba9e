package com.cyvador.bubbook.data.babies

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.data.care.CareNameEntity
import com.cyvador.bubbook.data.checklist.ChecklistItemEntity
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.food.FoodMarkEntity
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity
import com.cyvador.bubbook.data.pack.PackEntity
import com.cyvador.bubbook.data.pack.PackItemEntity
import com.cyvador.bubbook.data.pack.PackSectionEntity
import com.cyvador.bubbook.data.reminders.ReminderRuleEntity
import com.cyvador.bubbook.data.soothe.SootheRecordingEntity
import com.cyvador.bubbook.data.traces.PendingTracePhotoDeleteEntity
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.vaccine.VaccinePlanEntity
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BabyDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db by lazy { BabyDatabase.getDatabase(context) }
    private val babyId = UUID.randomUUID()
    private val now = 1_700_000_000_000L

    @After
    fun wipe() = BabyDatabase.wipeLocal(context)

    @Test
    fun versionOneFileUpgradesThroughEveryMigrationAndMatchesTheEntities() {
        val file = context.getDatabasePath("babies-db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL(
                "CREATE TABLE babies (id BLOB NOT NULL, ownerUserId TEXT NOT NULL, nickName TEXT NOT NULL, birthday TEXT NOT NULL, gender INTEGER NOT NULL, avatarPath TEXT NOT NULL, themeColor TEXT NOT NULL, dueDate TEXT, prematureCorrection INTEGER NOT NULL, isDefault INTEGER NOT NULL, deleted INTEGER NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, dirty INTEGER NOT NULL, PRIMARY KEY(id))",
            )
            it.execSQL(
                "INSERT INTO babies VALUES (?, 'u1', 'Bao', '2024-01-01', 0, '', '#fff', NULL, 0, 1, 0, 1, 1, 0)",
                arrayOf(Converters().fromUuid(babyId)),
            )
            it.version = 1
        }
        // Room runs the migrations on open and then checks every table and index against the entities.
        runBlocking {
            val baby = db.babyDao().getBabyByIdForUser(babyId, "u1")!!
            assertEquals(listOf("Bao", "cn", ""), listOf(baby.nickName, baby.vaccinePlan, baby.title))
            assertEquals("owner", db.babyMemberDao().getMembership(babyId, "u1")?.role)
        }
    }

    @Test
    fun babyAndMemberQueriesRun() = runBlocking {
        val babies = db.babyDao()
        val baby = BabyEntity(babyId, "u1", "Bao", "2024-01-01", 0, "", "#fff", null, false, false, createdAt = now)
        babies.upsert(baby)
        babies.upsert(baby.copy(id = UUID.randomUUID(), isDefault = true, createdAt = now + 1))
        babies.clearDefaultExcept("u1", babyId)
        babies.setDefaultForOwner(babyId, "u1", true)
        babies.updateShareCode(babyId, "u1", "ABC123", now + 2)
        assertEquals("ABC123", babies.observeShareCodeForUser(babyId, "u1").first())
        assertEquals(listOf(true, false), babies.getBabiesForUser("u1").map { it.isDefault })
        babies.softDelete(babyId, "u1", now + 3)
        assertNull(babies.observeBabyForUser(babyId, "u1").first())
        assertEquals(babyId, babies.getDirty().single().id)
        assertEquals(2, babies.reassignOwner("u1", "u2"))

        val members = db.babyMemberDao()
        members.upsert(BabyMemberEntity(babyId, "u2", "owner", relation = "mom", relationDirty = true))
        assertEquals(1, members.observeCountByBaby(babyId).first())
        assertEquals("mom", members.getRelationDirty().single().relation)
        assertEquals(1, members.reassignUser("u2", "u3"))
        members.deleteAllForBaby(babyId)
        assertEquals(emptyList<BabyMemberEntity>(), members.getByUser("u3"))
    }

    @Test
    fun traceAndPhotoQueriesRun() = runBlocking {
        val traces = db.traceDao()
        val trace = TraceEntity(UUID.randomUUID(), babyId, "bottle", now, """{"time":$now}""", "", "")
        traces.insert(trace)
        traces.insertAll(listOf(trace.copy(id = UUID.randomUUID(), time = now + 1, trashedAt = now + 2)))
        assertEquals(2, traces.observeByBaby(babyId).first().size)
        assertEquals(trace.id, traces.getLatestByBabyAndType(babyId, "bottle")?.id)
        assertEquals(2, traces.countInRange(babyId, "bottle", now, now + 10))
        assertEquals(1, traces.observeTrash(babyId).first().size)
        assertEquals(1, traces.bottleHistoryNewestFirst(babyId).size)
        traces.softDelete(trace.id, deleted = true, dirty = true, updatedAt = now + 3)
        assertEquals(trace.id, traces.getDirty().single().id)

        val photos = db.pendingTracePhotoDeleteDao()
        photos.insert(PendingTracePhotoDeleteEntity(traceId = trace.id, objectKey = "k", localPath = "p"))
        photos.insert(PendingTracePhotoDeleteEntity(traceId = trace.id, objectKey = "k2", localPath = "p"))
        assertEquals(2, photos.getByTrace(trace.id).size)
        photos.deleteByBaby(babyId)
        assertEquals(0, photos.getAll().size)
    }

    @Test
    fun stockQueriesRun() = runBlocking {
        val lots = db.milkInventoryDao()
        val lot = MilkInventoryLotEntity(UUID.randomUUID(), babyId, 120, 120, "fridge", "available", now, now + 1, false, "")
        lots.insert(lot)
        lots.update(lot.copy(remainingMl = 60, dirty = true))
        assertEquals(60, lots.observeAvailableByBaby(babyId).first().single().remainingMl)
        assertEquals(1, lots.getDirty().size)

        val supplies = db.householdSupplyDao()
        val can = HouseholdSupplyItemEntity(
            UUID.randomUUID(), "u1", "奶粉", "bottle_formula", "g", 800.0, null, null, "", unopenedExpiry = "2030-01-01",
        )
        supplies.insert(can)
        assertEquals(can.id, supplies.getActiveFormula().single().id)
        assertEquals(1, supplies.observeByOwner("u1").first().size)
        supplies.softDelete(can.id, deleted = true, dirty = true, updatedAt = now)
        assertEquals(0, supplies.getActiveFormula().size)
        assertEquals(1, supplies.reassignOwner("u1", "u2"))
        supplies.deleteByOwner("u2")
        assertEquals(1, supplies.getDirty().size)
    }

    @Test
    fun perBabyListQueriesRun() = runBlocking {
        val plan = VaccinePlanEntity(UUID.randomUUID(), babyId, "hepb-1", "HepB", 1, 3, 0, "2024-01-01", true, false, "", null)
        db.vaccinePlanDao().insertAll(listOf(plan))
        db.vaccinePlanDao().insertAll(listOf(plan.copy(completed = true)))
        assertEquals(true, db.vaccinePlanDao().observeByBaby(babyId).first().single().completed)
        assertEquals(1, db.vaccinePlanDao().getAllByBabyIncludingDeleted(babyId).size)

        db.reminderRuleDao().insert(ReminderRuleEntity(UUID.randomUUID(), babyId, "feed", 3, false, true, now, now))
        assertEquals(1, db.reminderRuleDao().getDirty().size)
        assertEquals(3, db.reminderRuleDao().getByBabyAndType(babyId, "feed")?.intervalHours)

        val item = ChecklistItemEntity(UUID.randomUUID(), babyId, "Vitamin D", "daily", 540, null, null, false, true, now, now, "", null)
        db.checklistItemDao().insert(item)
        assertEquals(1, db.checklistItemDao().observeActiveByBaby(babyId).first().size)
        assertEquals(1, db.checklistItemDao().getActiveByBabyIds(listOf(babyId)).size)
        assertEquals(listOf(babyId), db.checklistItemDao().getBabyIds())

        val type = CustomRecordTypeEntity(UUID.randomUUID(), babyId, "Tummy", "star", "#f00", "timer", null, null, null, "[]", false, 0, false, true, now, now)
        db.customRecordTypeDao().insert(type)
        assertEquals(1, db.customRecordTypeDao().observeActiveByBaby(babyId).first().size)

        val name = CareNameEntity(UUID.randomUUID(), babyId, "medicine", "D3", "drop", 0, false, true, now, now)
        db.careNameDao().insert(name)
        db.careNameDao().insert(name.copy(name = "AD"))
        assertEquals("AD", db.careNameDao().getByBabyAndKind(babyId, "medicine").single().name)

        db.foodMarkDao().insert(FoodMarkEntity(UUID.randomUUID(), babyId, "egg", "none", "[]", "", false, true, now, now))
        assertEquals(1, db.foodMarkDao().observeActiveByBaby(babyId).first().size)

        db.sootheRecordingDao().insert(SootheRecordingEntity(UUID.randomUUID(), babyId, "hum", 1000, 10, "f", "", false, true, now, now))
        assertEquals(1, db.sootheRecordingDao().observeActiveByBaby(babyId).first().size)

        val packs = db.packDao()
        val pack = PackEntity(UUID.randomUUID(), babyId, "Out", null, 0, false, true, now, now, null)
        val section = PackSectionEntity(UUID.randomUUID(), pack.id, babyId, "Food", 0, false, true, now, now)
        packs.insert(pack)
        packs.insertSection(section)
        packs.insertItem(PackItemEntity(UUID.randomUUID(), pack.id, babyId, "Bottle", false, 0, false, true, now, now, section.id))
        assertEquals(1, packs.observeActiveByBaby(babyId).first().size)
        assertEquals(1, packs.getActiveSectionsByPack(pack.id).size)
        assertEquals(section.id, packs.observeActiveByPack(pack.id).first().single().sectionId)
        assertEquals(listOf(babyId), packs.getBabyIds())
    }
}
