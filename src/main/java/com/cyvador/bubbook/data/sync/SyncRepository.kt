/*
 * Wraps the baby-sharing workflow (joining by share code, handling join requests, removing or
 * leaving members, listing members) around the cloud backend's RPC and delete calls and the local
 * Room database. Each write checks the session user and the local membership row, then calls the
 * backend. Writes that change membership run inside engine.withExclusiveSync and call
 * engine.ensureSession again after each backend call, before local rows or the current-baby
 * setting are touched. After the change they mirror it locally (upsert, delete or evict) and ask
 * the engine to sync.
 */
package com.cyvador.bubbook.data.sync

import android.content.Context
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyMemberEntity
import com.cyvador.bubbook.data.babies.BabyRelation
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.membership.MembershipAccess
import com.cyvador.bubbook.data.supabase.SupabaseBackend
import java.util.UUID
import kotlin.reflect.typeOf
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The defaults take the shared engine and database from the application context, so every instance
 * works on the same local data unless a test passes its own.
 */
class SyncRepository(
    context: Context,
    private val cloud: CloudBackend = SupabaseBackend,
    private val engine: SyncEngine = SyncEngine.get(context.applicationContext),
    private val db: BabyDatabase = BabyDatabase.getDatabase(context.applicationContext),
    private val auth: SyncSession = AuthSyncSession(),
) {
    private val appContext = context.applicationContext

    private val babyDao = db.babyDao()
    private val memberDao = db.babyMemberDao()

    // RPC arguments are encoded with the backend codec and re-read as a JSON object.
    private inline fun <reified P> encodeParams(params: P): JsonObject =
        Json.decodeFromString<JsonElement>(cloud.codec.encode(typeOf<P>(), params)).jsonObject

    suspend fun requestJoinBaby(shareCodeRaw: String, relationRaw: String): RequestJoinBabyResult {
        // The code is normalized before the empty check, so input that normalizes to an empty
        // string is rejected before the relation is parsed.
        val normalizedCode = ShareCode.normalize(shareCodeRaw)
        check(normalizedCode.isNotEmpty()) { "请输入分享码" }
        val relation = BabyRelation.require(relationRaw)
        // The canJoinBaby check runs on the nullable id first, so a signed-out user gets its
        // message rather than checkNotNull's generic failure.
        val userId = checkNotNull(auth.currentUserIdOrNull().also {
            check(MembershipAccess.canJoinBaby(it != null)) { "加入需要登录" }
        })
        val result = engine.withExclusiveSync {
            engine.ensureSession(userId)
            val raw = cloud.rpc(
                "request_join_baby",
                encodeParams(RequestJoinBabyParams(normalizedCode, relation)),
            )
            cloud.codec.decode<RequestJoinBabyResult>(typeOf<RequestJoinBabyResult>(), raw)
        }
        // Already a member: pull the baby down right away.
        if (result.status == "already_member") {
            engine.ensureSession(userId)
            val synced = engine.syncNow()
            engine.ensureSession(userId)
            if (!synced) {
                val err = engine.lastError.value ?: "同步宝宝失败，请稍后在首页重试同步"
                error(err)
            }
        }
        return result
    }

    suspend fun listMyJoinRequests(): List<MyJoinRequestDto> {
        // Signed out gives an empty list rather than an error, unlike the other calls here.
        if (auth.sessionUserIdOrNull() == null) return emptyList()
        val backend = cloud
        val raw = backend.rpc("list_my_join_requests")
        return backend.codec.decode<List<MyJoinRequestDto>>(typeOf<List<MyJoinRequestDto>>(), raw)
    }

    suspend fun cancelJoinRequest(requestId: UUID) {
        auth.sessionUserIdOrNull() ?: error("未登录")
        cloud.rpc(
            "cancel_join_request",
            encodeParams(CancelJoinRequestParams(requestId.toString())),
        )
    }

    suspend fun listBabyJoinRequests(babyId: UUID): List<BabyJoinRequestDto> {
        val userId = auth.sessionUserIdOrNull() ?: error("未登录")
        // Membership and role come from the local table, so they are only as current as the last
        // sync.
        val member = memberDao.getMembership(babyId, userId)
        checkNotNull(member) { "你不是该宝宝成员" }
        // A non-owner gets an empty list without a backend call, and the pending count is left as
        // it was.
        if (member.role != "owner") return emptyList()
        val raw = cloud.rpc(
            "list_baby_join_requests",
            encodeParams(ListBabyJoinRequestsParams(babyId.toString())),
        )
        val requests = cloud.codec.decode<List<BabyJoinRequestDto>>(typeOf<List<BabyJoinRequestDto>>(), raw)
        // The badge is set to the fetched size. For example, three pending requests set the count
        // to 3.
        engine.updatePendingJoinCount(babyId, requests.size)
        return requests
    }

    suspend fun reviewJoinRequest(
        babyId: UUID,
        request: BabyJoinRequestDto,
        approve: Boolean,
    ): String = engine.withExclusiveSync {
        val ownerId = auth.sessionUserIdOrNull() ?: error("未登录")
        engine.ensureSession(ownerId)
        val member = memberDao.getMembership(babyId, ownerId)
        checkNotNull(member) { "你不是该宝宝成员" }
        check(member.role == "owner") { "仅所有者可处理加入申请" }
        val raw = cloud.rpc(
            "review_join_request",
            encodeParams(ReviewJoinRequestParams(request.id, approve)),
        )
        val status = cloud.codec.decode<String>(typeOf<String>(), raw)
        engine.ensureSession(ownerId)
        // A local member row is written only when the owner approved and the backend reports
        // "approved". This lets the member list show the new member before the requested sync
        // completes.
        if (approve && status == "approved") {
            memberDao.upsert(
                BabyMemberEntity(
                    babyId,
                    request.requesterUserId,
                    "member",
                    System.currentTimeMillis(),
                    request.relation,
                    false,
                ),
            )
            engine.requestSync()
        }
        // The pending count goes down once on every call, whether the request was approved,
        // rejected or returned another status.
        engine.decrementPendingJoinCount(babyId)
        status
    }

    suspend fun kickMember(babyId: UUID, targetUserId: String) = engine.withExclusiveSync {
        val ownerId = auth.sessionUserIdOrNull() ?: error("未登录")
        engine.ensureSession(ownerId)
        val ownerMember = memberDao.getMembership(babyId, ownerId)
        checkNotNull(ownerMember) { "你不是该宝宝成员" }
        check(ownerMember.role == "owner") { "仅所有者可移除成员" }
        check(targetUserId != ownerId) { "不能移除自己，请使用退出" }
        val targetMember = memberDao.getMembership(babyId, targetUserId)
        checkNotNull(targetMember) { "成员不存在" }
        check(targetMember.role != "owner") { "不能移除所有者" }
        engine.ensureSession(ownerId)
        cloud.delete(
            "baby_members",
            listOf(
                eqTo("baby_id", babyId.toString()),
                eqTo("user_id", targetUserId),
            ),
        )
        engine.ensureSession(ownerId)
        // The local row is deleted only after the cloud delete returns. If that delete throws,
        // local state stays as it was.
        memberDao.delete(babyId, targetUserId)
        engine.requestSync()
    }

    suspend fun leaveBaby(babyId: UUID) = engine.withExclusiveSync {
        val userId = auth.sessionUserIdOrNull() ?: error("未登录")
        engine.ensureSession(userId)
        val member = memberDao.getMembership(babyId, userId)
        checkNotNull(member) { "你不是该宝宝成员" }
        check(member.role != "owner") { "所有者不能退出，请删除宝宝或转让后再试" }
        engine.ensureSession(userId)
        cloud.delete(
            "baby_members",
            listOf(
                eqTo("baby_id", babyId.toString()),
                eqTo("user_id", userId),
            ),
        )
        engine.ensureSession(userId)
        // The current baby is read before evictLocalBaby runs. That keeps the comparison against
        // the id that was current when the user left.
        val current = BabyDataStore.getCurrentBabyId(appContext)
        val wasCurrent = current == babyId.toString()
        engine.evictLocalBaby(userId, babyId, SyncPreferences.cachedUserIds(appContext))
        if (wasCurrent) {
            // The replacement is the first remaining baby for this user. For example, leaving
            // current baby A with B still listed makes B current, and with none left the setting
            // is cleared.
            val nextBaby = babyDao.getBabiesForUser(userId).firstOrNull()
            engine.ensureSession(userId)
            if (nextBaby != null) {
                BabyDataStore.setCurrentBabyId(appContext, userId, nextBaby.id.toString())
            } else {
                BabyDataStore.clearCurrentBabyId(appContext)
            }
        }
    }

    /**
     * Reads only the local table, with no session or membership check.
     */
    suspend fun listMembers(babyId: UUID): List<BabyMemberEntity> =
        memberDao.getByBaby(babyId)

    suspend fun listMemberEmails(babyId: UUID): List<BabyMemberEmailDto> {
        val userId = auth.sessionUserIdOrNull() ?: error("未登录")
        // Only a local member may fetch emails. Owners and plain members both pass this check.
        val member = memberDao.getMembership(babyId, userId)
        checkNotNull(member) { "你不是该宝宝成员" }
        val backend = cloud
        val raw = backend.rpc(
            "list_baby_member_emails",
            encodeParams(ListBabyMemberEmailsParams(babyId.toString())),
        )
        return backend.codec.decode<List<BabyMemberEmailDto>>(typeOf<List<BabyMemberEmailDto>>(), raw)
    }
}
