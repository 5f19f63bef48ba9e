/*
 * Exercises SupabaseBackend through the CloudBackend interface against CloudStandIn's tables, RPCs
 * and storage, switching users with signInAs to check what each one may read and write. Traces are
 * upserted, paged by sync revision, tombstoned with a patch and deleted outright. The RPCs cover
 * baby creation, join requests and their review, relations, member emails, membership and
 * heartbeats. Storage covers replacing and non-replacing uploads and deletes. Each refusal is
 * asserted on the text that failure returns.
 */
package com.cyvador.bubbook.stubs

import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.ObjectDelete
import com.cyvador.bubbook.data.cloud.decode
import com.cyvador.bubbook.data.cloud.encode
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.cloud.rpcAs
import com.cyvador.bubbook.data.membership.RedeemStatus
import com.cyvador.bubbook.data.supabase.SupabaseBackend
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
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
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
    /**
     * Typed as CloudBackend so calls go through the interface and the imported extension helpers
     * on it.
     */
    private val cloud: CloudBackend = SupabaseBackend

    @Before fun start() { appOnStandIn() }
    @After fun stop() = leaveStandIn()

    /**
     * Builds a bottle trace row with a fresh id and the given note; within a test, only the id and
     * note differ between rows.
     */
    private fun trace(babyId: String, note: String) = CloudTraceDto(
        id = UUID.randomUUID().toString(), babyId = babyId, type = "bottle", time = 1_700_000_000_000,
        recordData = buildJsonObject { put("ml", 90) }, note = note, trashedAt = null,
        createdAt = Instant.now().toString(), updatedAt = Instant.now().toString(),
    )

    /**
     * Rows are encoded one by one into one JSON array for a single upsert, and the rows returned
     * are decoded back, so the result carries fields the server sets, such as syncRevision.
     */
    private suspend fun upsertTraces(vararg rows: CloudTraceDto, ignoreDuplicates: Boolean = false): List<CloudTraceDto> =
        cloud.decode(cloud.upsert("traces", JsonArray(rows.map { cloud.encode(it) }), ignoreDuplicates))

    @Test
    fun tablesStampRevisionsPageByWindowAndKeepRowsToTheFamily() = runBlocking {
        signInAs("owner@family.example")
        val baby = cloud.createBaby()
        val (a, b) = trace(baby.id, "a") to trace(baby.id, "b")
        val written = upsertTraces(a, b)
        // The baby was written first, then a and b in order, and each write gets a higher
        // revision, so a's revision lies between baby.syncRevision + 1 and b's, below b's.
        assertTrue(written[0].syncRevision in (baby.syncRevision + 1) until written[1].syncRevision)
        // With a's revision as the lower bound, b's as the upper and a limit of 500, the page
        // holds only b, so the lower bound is exclusive and the upper inclusive.
        val page = cloud.decode<List<CloudTraceDto>>(
            cloud.selectRevisionPage("traces", written[0].syncRevision, written[1].syncRevision, 500, listOf("baby_id" eqTo baby.id)),
        )
        assertEquals(listOf(b.id), page.map { it.id })

        // With ignoreDuplicates, upserting an existing id returns an empty list and writes
        // nothing: the tombstone below still has note "a".
        assertEquals(emptyList<CloudTraceDto>(), upsertTraces(a.copy(note = "changed"), ignoreDuplicates = true))
        val patch = cloud.encode(CloudTraceTombstonePatch(trashedAt = null, updatedAt = Instant.now().toString()))
        // The filter deleted = false matches only a live row; the single row returned has deleted
        // set, keeps its note, and has a revision above b's.
        val tomb = cloud.decode<List<CloudTraceDto>>(cloud.update("traces", patch, listOf("id" eqTo a.id, "deleted" eqTo false))).single()
        assertTrue(tomb.deleted && tomb.note == "a" && tomb.syncRevision > written[1].syncRevision)
        // delete removes b outright, while a, though tombstoned, is still returned by select.
        cloud.delete("traces", listOf("id" eqTo b.id))
        assertEquals(listOf(a.id), cloud.decode<List<CloudTraceDto>>(cloud.select("traces", listOf("baby_id" eqTo baby.id))).map { it.id })

        // Not of the family: nothing visible, every write refused as row-level security.
        signInAs("stranger@family.example")
        // A non-member's select returns an empty JSON array rather than failing, while writing
        // either a new row or an existing one is refused.
        assertEquals("[]", cloud.select("traces", listOf("baby_id" eqTo baby.id)))
        assertTrue(failure { upsertTraces(trace(baby.id, "x")) }.contains("row-level security"))
        assertTrue(failure { upsertTraces(a) }.contains("row-level security"))
    }

    @Test
    fun rpcsComputeFromStoredRowsAndGrantNoMembership() = runBlocking {
        signInAs("owner@family.example")
        // The owner creates a baby with a share code, and a second create_baby by the same user is
        // refused with membership required.
        val baby = cloud.createBaby(shareCode = "ABCD2345")
        assertTrue(failure { cloud.createBaby(shareCode = "WXYZ6789") }.contains("membership required"))

        val joinerId = signInAs("dad@family.example")
        // The code is sent lower-cased and with a dash, yet it still finds the baby; the request
        // is pending and carries the nick name createBaby stored.
        val join = cloud.rpcAs<RequestJoinBabyParams, RequestJoinBabyResult>("request_join_baby", RequestJoinBabyParams("abcd-2345", "dad"))
        assertEquals("pending" to "Mia", join.status to join.babyName)

        signInAs("owner@family.example")
        val snapshot = cloud.rpcAs<JsonObject>("sync_snapshot")
        // For the owner, sync_snapshot counts one pending request under the baby's id.
        assertEquals(1, snapshot["pending_join_counts"]!!.jsonObject[baby.id]!!.jsonPrimitive.int)
        val pending = cloud.rpcAs<ListBabyJoinRequestsParams, List<JsonObject>>("list_baby_join_requests", ListBabyJoinRequestsParams(baby.id)).single()
        assertEquals(joinerId, pending["requester_user_id"]!!.jsonPrimitive.content)
        // Approving by the request id returns the string "approved".
        assertEquals("approved", cloud.rpcAs<ReviewJoinRequestParams, String>("review_join_request", ReviewJoinRequestParams(join.requestId!!, true)))

        signInAs("dad@family.example")
        // A repeat request from the approved user answers already_member.
        assertEquals("already_member", cloud.rpcAs<RequestJoinBabyParams, RequestJoinBabyResult>("request_join_baby", RequestJoinBabyParams("ABCD2345", "dad")).status)
        // set_my_baby_relation returns the relation it stored, which then appears among the
        // members in sync_snapshot.
        assertEquals("papa", cloud.rpcAs<SetMyBabyRelationParams, String>("set_my_baby_relation", SetMyBabyRelationParams(baby.id, "papa")))
        val emails = cloud.rpcAs<ListBabyMemberEmailsParams, List<BabyMemberEmailDto>>("list_baby_member_emails", ListBabyMemberEmailsParams(baby.id))
        // Each member email is paired with a role: owner for the creator, member for the approved
        // joiner.
        assertEquals(setOf("owner@family.example" to "owner", "dad@family.example" to "member"), emails.map { it.email to it.role }.toSet())
        assertTrue(cloud.rpcAs<JsonObject>("sync_snapshot")["members"].toString().contains("\"papa\""))

        signInAs("aunt@family.example")
        val request = cloud.rpcAs<RequestJoinBabyParams, RequestJoinBabyResult>("request_join_baby", RequestJoinBabyParams("ABCD2345", "aunt"))
        // Cancelling through rpc, with the params encoded as a JSON object, leaves this user with
        // no join requests.
        cloud.rpc("cancel_join_request", cloud.encode(CancelJoinRequestParams(request.requestId!!)).jsonObject)
        assertEquals(emptyList<JsonObject>(), cloud.rpcAs<List<JsonObject>>("list_my_join_requests"))

        // Membership is a purchase: no code redeems, the dev switch is refused, access stays free.
        signInAs("owner@family.example")
        // redeem_code answers a wire string that RedeemStatus.fromWire maps to Invalid.
        val redeemed = cloud.decode<String>(cloud.rpc("redeem_code", buildJsonObject { put("p_code", "BD00000000000000") }))
        assertEquals(RedeemStatus.Invalid, RedeemStatus.fromWire(redeemed))
        // dev_set_my_membership is refused, and sync_access reports no membership and no writable
        // babies, even for the baby this owner created above.
        assertTrue(failure { cloud.rpc("dev_set_my_membership", cloud.encode(SetMembershipParams(true)).jsonObject) }.contains("permission denied"))
        val access = cloud.rpcAs<CloudSyncAccess>("sync_access")
        assertEquals(false to emptySet<String>(), access.isMember to access.writableBabyIds)
        cloud.rpc("report_install_heartbeat", buildJsonObject { put("installId", "i-1"); put("platform", "android") })
        // The heartbeat is kept in CloudStandIn.backend's rpc state, keyed by installId, with the
        // platform as sent.
        assertEquals(JsonPrimitive("android"), CloudStandIn.backend.rpc.heartbeats["i-1"]!!["platform"])
    }

    @Test
    fun storageKeepsObjectsToTheFamily() = runBlocking {
        val ownerId = signInAs("owner@family.example")
        val baby = cloud.createBaby()
        // The photo key has the baby's id as its first path segment; the report key below has the
        // user's id.
        val key = "${baby.id}/${UUID.randomUUID()}-abc.jpg"
        cloud.uploadObject("trace-photos", key, byteArrayOf(1, 2), "image/jpeg", true)
        // Uploading to the same key again with the last argument true replaces the object, so the
        // download returns the second bytes.
        cloud.uploadObject("trace-photos", key, byteArrayOf(1, 2, 3), "image/jpeg", true)
        assertArrayEquals(byteArrayOf(1, 2, 3), cloud.downloadObject("trace-photos", key))
        val report = "$ownerId/${UUID.randomUUID()}.zip"
        cloud.uploadObject("diagnostics", report, byteArrayOf(7), "application/zip", false)
        // With that argument false, a second upload to the same key fails with already exists.
        assertTrue(failure { cloud.uploadObject("diagnostics", report, byteArrayOf(8), "application/zip", false) }.contains("already exists"))

        signInAs("stranger@family.example")
        // To a non-member the object does not exist: deleteObject answers NotFound and an upload
        // over it is refused.
        assertEquals(ObjectDelete.NotFound, cloud.deleteObject("trace-photos", key))
        assertTrue(failure { cloud.uploadObject("trace-photos", key, byteArrayOf(9), "image/jpeg", true) }.contains("row-level security"))

        signInAs("owner@family.example")
        // The owner's first delete answers Deleted, and a repeat answers NotFound.
        assertEquals(ObjectDelete.Deleted, cloud.deleteObject("trace-photos", key))
        assertEquals(ObjectDelete.NotFound, cloud.deleteObject("trace-photos", key))
    }
}
