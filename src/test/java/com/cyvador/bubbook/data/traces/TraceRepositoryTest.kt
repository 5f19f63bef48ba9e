/*
 * Checks, under Robolectric with the signed-out backend, that a bottle trace linked to a milk lot
 * reads back through TraceRepository, and that trashing and restoring it moves the lot's remaining
 * amount back and forth. Setup must run before any repository is built: useSignedOutBackend first,
 * then Breadcrumbs.init. leaveSignedOutBackend runs after each test.
 */
package com.cyvador.bubbook.data.traces

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.diagnostics.Breadcrumbs
import com.cyvador.bubbook.data.inventory.MilkInventoryRepository
import com.cyvador.bubbook.data.sync.leaveSignedOutBackend
import com.cyvador.bubbook.data.sync.useSignedOutBackend
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TraceRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun signedOutBackend() {
        useSignedOutBackend(context)
        // What MyBabysitterApp.onCreate sets up before any repository runs.
        Breadcrumbs.init(context)
    }

    @After
    fun wipe() = leaveSignedOutBackend(context)

    @Test
    fun savedBottleReadsBackAndTrashAndRestoreRollBackAndReapplyItsMilkLot() = runBlocking {
        val baby = BabyEntity(
            id = UUID.randomUUID(), ownerUserId = "", nickName = "Bao", birthday = "2025-01-01", gender = 0,
            avatarPath = "", themeColor = "#ffffff", dueDate = null, prematureCorrection = false, isDefault = true,
        )
        // The baby is saved before the lot and the trace that carry its id are written.
        BabyRepository(context).save(baby, isNew = true)
        val lots = MilkInventoryRepository(context)
        val now = System.currentTimeMillis()
        // The lot starts at 200, and the bottle below draws 120 of it.
        val lot = lots.addLot(baby.id, 200, "fridge", now, "")
        val traces = TraceRepository(context)
        // lotId holds the lot's id as a string, and that link is what lets the save, trash and
        // restore below change the lot's remaining amount.
        val data = BottleRecordData("母乳袋", 120, now, now, lotId = lot.id.toString())

        val saved = traces.save(TraceEntity(UUID.randomUUID(), baby.id, "bottle", now, "", "", ""), data, isNew = true)
        assertEquals(data, RecordDataCodec.decode("bottle", traces.getTrace(saved.id)!!.recordData))
        // 200 − 120 = 80: saving the bottle deducted its 120 from the lot.
        assertEquals(80, lots.getById(lot.id)!!.remainingMl)

        traces.trash(saved.id, saved.updatedAt)
        // Once trashed, getTrace returns null for the row, and the lot is back to its full 200, so
        // trashing rolls the deduction back.
        assertNull(traces.getTrace(saved.id))
        assertEquals(200, lots.getById(lot.id)!!.remainingMl)

        // restore is passed the updatedAt of the trashed row, read back through getTrashed, not
        // saved.updatedAt; afterwards the data decodes unchanged and the lot is at 80 again, so
        // restoring reapplies the deduction.
        traces.restore(saved.id, traces.getTrashed(saved.id).updatedAt)
        assertEquals(data, RecordDataCodec.decode("bottle", traces.getTrace(saved.id)!!.recordData))
        assertEquals(80, lots.getById(lot.id)!!.remainingMl)
    }
}
