package com.cyvador.bubbook.stubs

import com.cyvador.bubbook.data.membership.RedeemStatus
import com.cyvador.bubbook.data.sync.BabyMemberEmailDto
import com.cyvador.bubbook.data.sync.CancelJoinRequestParams
import com.cyvador.bubbook.data.sync.CloudSyncAccess
import com.cyvador.bubbook.data.sync.CloudTraceDto
import com.cyvador.bubbook.data.sync.CloudTraceTombstonePatch
import com.cyvador.bubbook.data.sync.ListBabyJoinRequestsParams
import com.cyvador.bubbook.data.sync.ListBabyMemberEmailsParams
import com.cyvador.bubbook.data.sync.RequestJoinBabyParams
import com.cyvador.bubbook.data.sync.RequestJoinBabyResult
import com.cyvador.bubbook.data.sync.ReviewJoinRequestParams
import com.cyvador.bubbook.data.sync.SetMembershipParams
import com.cyvador.bubbook.data.sync.SetMyBabyRelationParams
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.rpc
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloudStandInDataTest {
    @Before fun start() { CloudStandIn.start() }
    @After fun stop() { CloudStandIn.stop() }

    private fun trace(babyId: String, note: String) = CloudTraceDto(
        id = UUID.randomUUID().toString(), babyId = babyId, type = "bottle", time = 1_700_000_000_000,
        recordData = buildJsonObject { put("ml", 90) }, note = note, trashedAt = null,
        createdAt = Instant.now().toString(), updatedAt = Instant.now().toString(),
    )

    @Test
    fun tablesStampRevisionsPageByWindowAndKeepRowsToTheFamily() = runBlocking {
        val owner = signedUp("owner@family.example")
        val stranger = signedUp("stranger@family.example")
        val baby = owner.createBaby()
        val (a, b) = trace(baby.id, "a") to trace(baby.id, "b")
        val written = owner.from("traces").upsert(listOf(a, b)) { select() }.decodeList<CloudTraceDto>()
        assertTrue(written[0].syncRevision in (baby.syncRevision + 1) until written[1].syncRevision)

        // The sync engine's revision page: and=(sync_revision.gt.A,sync_revision.lte.B), eq, order, limit.
        val page = owner.from("traces").select {
            filter {
                and { gt("sync_revision", written[0].syncRevision); lte("sync_revision", written[1].syncRevision) }
                eq("baby_id", baby.id)
            }
            order("sync_revision", Order.ASCENDING)
            limit(500)
        }.decodeList<CloudTraceDto>()
        assertEquals(listOf(b.id), page.map { it.id })

        val skipped = owner.from("traces").upsert(listOf(a.copy(note = "changed"))) { ignoreDuplicates = true; select() }
        assertEquals(emptyList<CloudTraceDto>(), skipped.decodeList<CloudTraceDto>())
        val tomb = owner.from("traces").update(CloudTraceTombstonePatch(trashedAt = null, updatedAt = Instant.now().toString())) {
            filter { eq("id", a.id); eq("deleted", false) }
            select()
        }.decodeList<CloudTraceDto>().single()
        assertTrue(tomb.deleted && tomb.note == "a" && tomb.syncRevision > written[1].syncRevision)
        owner.from("traces").delete { filter { eq("id", b.id) } }
        assertEquals(listOf(a.id), owner.from("traces").select { filter { eq("baby_id", baby.id) } }.decodeList<CloudTraceDto>().map { it.id })

        // Not of the family: nothing visible, every write refused as row-level security.
        assertEquals(0, stranger.from("traces").select { filter { eq("baby_id", baby.id) } }.decodeList<CloudTraceDto>().size)
        assertTrue(failure { stranger.from("traces").upsert(listOf(trace(baby.id, "x"))) { select() } }.contains("row-level security"))
        assertTrue(failure { stranger.from("traces").upsert(listOf(a)) { select() } }.contains("row-level security"))
    }

    @Test
    fun rpcsComputeFromStoredRowsAndGrantNoMembership() = runBlocking {
        val owner = signedUp("owner@family.example")
        val joiner = signedUp("dad@family.example")
        val baby = owner.createBaby(shareCode = "ABCD2345")
        assertTrue(failure { owner.createBaby(shareCode = "WXYZ6789") }.contains("membership required"))

        val join = joiner.postgrest.rpc("request_join_baby", RequestJoinBabyParams("abcd-2345", "dad")).decodeAs<RequestJoinBabyResult>()
        assertEquals("pending" to "Mia", join.status to join.babyName)
        val snapshot = owner.postgrest.rpc("sync_snapshot").decodeAs<JsonObject>()
        assertEquals(1, snapshot["pending_join_counts"]!!.jsonObject[baby.id]!!.jsonPrimitive.int)
        val pending = owner.postgrest.rpc("list_baby_join_requests", ListBabyJoinRequestsParams(baby.id)).decodeAs<List<JsonObject>>().single()
        assertEquals(joiner.userId, pending["requester_user_id"]!!.jsonPrimitive.content)
        val status = owner.postgrest.rpc("review_join_request", ReviewJoinRequestParams(join.requestId!!, true)).decodeAs<String>()
        assertEquals("approved", status)
        assertEquals("already_member", joiner.postgrest.rpc("request_join_baby", RequestJoinBabyParams("ABCD2345", "dad")).decodeAs<RequestJoinBabyResult>().status)
        assertEquals("papa", joiner.postgrest.rpc("set_my_baby_relation", SetMyBabyRelationParams(baby.id, "papa")).decodeAs<String>())
        val emails = joiner.postgrest.rpc("list_baby_member_emails", ListBabyMemberEmailsParams(baby.id)).decodeAs<List<BabyMemberEmailDto>>()
        assertEquals(setOf("owner@family.example" to "owner", "dad@family.example" to "member"), emails.map { it.email to it.role }.toSet())
        val members = joiner.postgrest.rpc("sync_snapshot").decodeAs<JsonObject>()["members"].toString()
        assertTrue(members.contains("\"papa\""))

        val aunt = signedUp("aunt@family.example")
        val request = aunt.postgrest.rpc("request_join_baby", RequestJoinBabyParams("ABCD2345", "aunt")).decodeAs<RequestJoinBabyResult>()
        aunt.postgrest.rpc("cancel_join_request", CancelJoinRequestParams(request.requestId!!))
        assertEquals(0, aunt.postgrest.rpc("list_my_join_requests").decodeAs<List<JsonObject>>().size)

        // Membership is a purchase: no code redeems, the dev switch is refused, access stays free.
        val redeemed = owner.postgrest.rpc("redeem_code", buildJsonObject { put("p_code", "BD00000000000000") }).decodeAs<String>()
        assertEquals(RedeemStatus.Invalid, RedeemStatus.fromWire(redeemed))
        assertTrue(failure { owner.postgrest.rpc("dev_set_my_membership", SetMembershipParams(true)) }.contains("permission denied"))
        val access = owner.postgrest.rpc("sync_access").decodeAs<CloudSyncAccess>()
        assertEquals(false to emptySet<String>(), access.isMember to access.writableBabyIds)
        owner.postgrest.rpc("report_install_heartbeat", buildJsonObject { put("installId", "i-1"); put("platform", "android") })
        assertEquals(JsonPrimitive("android"), CloudStandIn.backend.rpc.heartbeats["i-1"]!!["platform"])
    }

    @Test
    fun storageKeepsObjectsToTheFamily() = runBlocking {
        val owner = signedUp("owner@family.example")
        val stranger = signedUp("stranger@family.example")
        val baby = owner.createBaby()
        val key = "${baby.id}/${UUID.randomUUID()}-abc.jpg"
        val photos = owner.storage.from("trace-photos")
        photos.upload(key, byteArrayOf(1, 2)) { upsert = true; contentType = ContentType.Image.JPEG }
        photos.upload(key, byteArrayOf(1, 2, 3)) { upsert = true; contentType = ContentType.Image.JPEG }
        assertArrayEquals(byteArrayOf(1, 2, 3), photos.downloadAuthenticated(key))
        val hidden = try { stranger.storage.from("trace-photos").downloadAuthenticated(key); null } catch (e: RestException) { e.statusCode }
        assertEquals(404, hidden)
        assertTrue(failure { stranger.storage.from("trace-photos").upload(key, byteArrayOf(9)) { upsert = true } }.contains("row-level security"))

        val report = "${owner.userId}/${UUID.randomUUID()}.zip"
        owner.storage.from("diagnostics").upload(report, byteArrayOf(7)) { upsert = false; contentType = ContentType.Application.Zip }
        assertTrue(failure { owner.storage.from("diagnostics").upload(report, byteArrayOf(8)) { upsert = false } }.contains("already exists"))

        photos.delete(listOf(key))
        val gone = try { photos.delete(listOf(key)); null } catch (e: RestException) { e.statusCode }
        assertEquals(404, gone)
    }
}
