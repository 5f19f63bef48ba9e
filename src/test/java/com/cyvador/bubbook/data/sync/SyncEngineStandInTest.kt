package com.cyvador.bubbook.data.sync

import android.app.Application
import android.content.Context
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.diagnostics.Breadcrumbs
import com.cyvador.bubbook.data.reminders.startWorkManager
import com.cyvador.bubbook.data.reminders.stopWorkManager
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.stubs.CloudStandIn
import com.cyvador.bubbook.stubs.appOnStandIn
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.signInAs
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sync end to end against the cloud stand-in: each "device" is the app database, wiped between them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncEngineStandInTest {
    private lateinit var context: Context

    @Before
    fun start() {
        context = appOnStandIn()
        Breadcrumbs.init(context)
        // On a device androidx.startup initialises WorkManager, where a membership change enqueues the next sync.
        startWorkManager(context)
    }

    @After
    fun stop() {
        stopWorkManager(context)
        SyncEngine.resetForTest()
        BabyDatabase.wipeLocal(context)
        leaveStandIn()
    }

    /** Signs [email] in with a password (signing up on first use). */
    private suspend fun account(email: String): String = signInAs(email).also { signInAs(email) }

    /** A fresh install: no local rows, no pulled revision. */
    private suspend fun newDevice() {
        SyncEngine.resetForTest()
        BabyDatabase.wipeLocal(context)
        SyncPreferences.clearForTest(context)
        BabyDataStore.clearForTest(context)
    }

    /** Puts this device's database aside (closed, copied) and starts a fresh one. */
    private suspend fun parkDevice(): File {
        SyncEngine.resetForTest()
        BabyDatabase.getDatabase(context).close()
        val parked = Files.createTempDirectory("device").toFile()
        context.getDatabasePath("babies-db").parentFile!!.listFiles()!!
            .filter { it.name.startsWith("babies-db") }.forEach { it.copyTo(File(parked, it.name)) }
        newDevice()
        return parked
    }

    /** Back on a parked device (its pull starts over from revision 0). */
    private suspend fun resumeDevice(parked: File) {
        newDevice()
        parked.listFiles()!!.forEach { it.copyTo(File(context.getDatabasePath("babies-db").parentFile, it.name)) }
    }

    /** One sync run on its own (the background runs the writes requested are dropped first). */
    private suspend fun sync(step: Int) {
        SyncEngine.resetForTest()
        val engine = SyncEngine.get(context)
        assertNotNull("sync $step: signed in", AuthRepository().currentUserIdOrNull())
        val synced = engine.syncNow()
        assertTrue("sync $step: ${engine.lastError.value}", synced)
    }

    @Test
    fun recordsReachOtherDevicesOfTheOwnerAndOfAnApprovedMemberAndAPurgeReachesThem() = runBlocking {
        val ownerId = account("owner@family.example")
        // Only members keep their own babies in the cloud; the stand-in sells no membership, so the test grants it.
        CloudStandIn.backend.auth.user(ownerId)!!.member = true
        val baby = BabyEntity(UUID.randomUUID(), "", "Bao", "2025-01-01", 0, "", "#ffffff", null, false, true)
        BabyRepository(context).save(baby, isNew = true)
        val now = System.currentTimeMillis()
        val data = BottleRecordData("母乳", 90, now, now)
        val trace = TraceRepository(context).save(TraceEntity(UUID.randomUUID(), baby.id, "bottle", now, "", "night feed", ""), data, isNew = true)
        sync(1)
        val shareCode = BabyRepository(context).getBabyById(baby.id)!!.shareCode

        // The owner's second device gets both and edits the note.
        newDevice()
        assertNull(BabyRepository(context).getBabyById(baby.id))
        sync(2)
        assertEquals("Bao", BabyRepository(context).getBabyById(baby.id)?.nickName)
        val pulled = TraceRepository(context).getTrace(trace.id)!!
        assertEquals(data, RecordDataCodec.decode("bottle", pulled.recordData))
        TraceRepository(context).save(pulled.copy(note = "night feed, burped"), data, isNew = false, baseUpdatedAt = pulled.updatedAt)
        sync(3)

        // Another parent asks to join by the share code; the owner approves; the member's device gets the edit.
        newDevice()
        account("dad@family.example")
        assertEquals("pending", SyncRepository(context).requestJoinBaby(shareCode, "dad").status)
        newDevice()
        account("owner@family.example")
        sync(4)
        val request = SyncRepository(context).listBabyJoinRequests(baby.id).single()
        assertEquals("approved", SyncRepository(context).reviewJoinRequest(baby.id, request, approve = true))
        newDevice()
        account("dad@family.example")
        sync(5)
        assertEquals("night feed, burped", TraceRepository(context).getTrace(trace.id)?.note)
        val dadsDevice = parkDevice()

        // The owner purges the record from the trash: the member's device drops it on its next sync.
        account("owner@family.example")
        sync(6)
        val owned = TraceRepository(context)
        owned.trash(trace.id, owned.getTrace(trace.id)!!.updatedAt)
        sync(7) // the trash reaches the cloud first (its background push would make the trash page's copy stale)
        owned.purgeNow(trace.id, owned.getTrashed(trace.id).updatedAt)
        sync(8)
        resumeDevice(dadsDevice)
        account("dad@family.example")
        assertEquals("night feed, burped", TraceRepository(context).getTrace(trace.id)?.note)
        sync(9)
        assertEquals("Bao", BabyRepository(context).getBabyById(baby.id)?.nickName)
        assertNull(TraceRepository(context).getTrace(trace.id))
    }

    @Test
    fun aBabySavedWhileTheDeviceClockRanAheadIsPushedAndComesBackClean() = runBlocking {
        val ownerId = account("ahead@family.example")
        CloudStandIn.backend.auth.user(ownerId)!!.member = true
        val baby = BabyEntity(UUID.randomUUID(), "", "Bao", "2025-01-01", 0, "", "#ffffff", null, false, true)
        BabyRepository(context).save(baby, isNew = true)
        // The device clock ran a day ahead when the baby was saved: the cloud's next stamp is older than the local one.
        val babies = BabyDatabase.getDatabase(context).babyDao()
        babies.update(babies.getByIdRaw(baby.id)!!.copy(updatedAt = System.currentTimeMillis() + 86_400_000L))
        sync(1)
        assertNull(SyncEngine.get(context).lastError.value)
        assertFalse(babies.getByIdRaw(baby.id)!!.dirty)
    }
}
