/*
 * Manages the current local user's babies and memberships. Reads and writes go through Room DAOs
 * scoped by the user id from requireCurrentUserId, while the selected current baby lives in
 * BabyDataStore. Writes that touch several rows run inside db.withTransaction, and
 * syncEngine.requestSync() is called only after the transaction returns. save, softDelete,
 * setDefaultBaby and resolveCurrentBaby keep the stored current baby pointing at a visible baby,
 * falling back to the default or first one. Avatars are copied into private storage before the
 * baby row is written.
 */
package com.cyvador.bubbook.data.babies

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import com.cyvador.bubbook.data.LocalMedia
import com.cyvador.bubbook.data.auth.currentLocalUserId
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.inventory.MilkExpiry
import com.cyvador.bubbook.data.sync.ShareCode
import com.cyvador.bubbook.data.sync.SyncEngine
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * 宝宝数据仓库：Room 存宝宝与成员关系，DataStore 存当前用户与当前宝宝。
 * 写入后调用 SyncEngine.requestSync() 触发同步。
 */
class BabyRepository(context: Context) {
    /**
     * Holding the application context lets the repository outlive any Activity that created it.
     */
    internal val appContext = context.applicationContext
    private val db = BabyDatabase.getDatabase(appContext)
    internal val dao = db.babyDao()
    internal val memberDao = db.babyMemberDao()
    private val syncEngine = SyncEngine.get(appContext)

    /** 观察指定用户在该宝宝下的成员行。 */
    fun observeMyMembership(babyId: UUID, userId: String): Flow<BabyMemberEntity?> =
        memberDao.observeMembership(babyId, userId)

    /** 当前用户与该宝宝的关系；无成员行时为 null。 */
    suspend fun myRelation(babyId: UUID): String? {
        val userId = requireCurrentUserId()
        return memberDao.getMembership(babyId, userId)?.relation
    }

    /**
     * 更新当前用户与该宝宝的关系：写入本人成员行并置 relationDirty，随后触发同步。
     * 当前用户不是该宝宝的成员时报错。
     */
    suspend fun setMyRelation(babyId: UUID, raw: String) {
        val userId = requireCurrentUserId()
        val normalizedRelation = normalizeRelation(raw)
        // 只改本人成员行的关系两列，其余列保持不变。
        val member = memberDao.getMembership(babyId, userId)
            ?: error("不是该宝宝的成员")
        // Returns early only when the relation is unchanged and no upload is pending. A matching
        // relation still marked dirty is rewritten and another sync is requested.
        if (member.relation == normalizedRelation && !member.relationDirty) return
        memberDao.upsert(
            member.copy(
                relation = normalizedRelation,
                relationDirty = true,
            ),
        )
        syncEngine.requestSync()
    }

    /**
     * error() throws an IllegalStateException, so callers get the same exception type as from
     * BabyRelation.require. The message, however, is the resource text resolved through
     * forAppLanguage.
     */
    internal fun normalizeRelation(rawValue: String): String? {
        return try {
            BabyRelation.require(rawValue)
        } catch (e: IllegalStateException) {
            val messageRes = BabyRelation.messageRes(e)
            error(forAppLanguage(appContext).getString(messageRes))
        }
    }

    /**
     * Every public operation calls this first, so the stored current user id is corrected before
     * user-scoped rows are read. DataStore is written only when the stored id differs from
     * currentLocalUserId.
     */
    suspend fun requireCurrentUserId(): String {
        val userId = currentLocalUserId(appContext)
        if (BabyDataStore.getCurrentUserId(appContext) != userId) {
            BabyDataStore.setCurrentUserId(appContext, userId)
        }
        return userId
    }

    suspend fun getBabies(): List<BabyEntity> = dao.getBabiesForUser(requireCurrentUserId())

    /** 按 id 读当前用户可见的宝宝。 */
    suspend fun getBabyById(id: UUID): BabyEntity? = dao.getBabyByIdForUser(id, requireCurrentUserId())

    /** 当前用户可见宝宝的昵称流；宝宝不可见时为空字符串。 */
    fun observeVisibleNickName(
        id: UUID,
        userId: String,
    ): Flow<String> = dao.observeBabyForUser(id, userId).map { it?.nickName.orEmpty() }

    /** 当前用户可见的宝宝行流，`userId` 由调用方传入。 */
    fun observeVisibleBaby(
        id: UUID,
        userId: String,
    ): Flow<BabyEntity?> = dao.observeBabyForUser(id, userId)

    /**
     * distinctUntilChanged drops repeat emissions when other columns of the row change but the
     * share code stays the same.
     */
    fun observeVisibleShareCode(
        id: UUID,
        userId: String,
    ): Flow<String?> = dao.observeShareCodeForUser(id, userId).distinctUntilChanged()

    /** 取当前用户对该宝宝的成员行（role 等）。 */
    suspend fun getMembership(babyId: UUID): BabyMemberEntity? {
        val userId = requireCurrentUserId()
        return memberDao.getMembership(babyId, userId)
    }

    /** 当前用户是否该宝宝的群主。无成员行视为非群主。 */
    suspend fun isOwner(babyId: UUID): Boolean = getMembership(babyId)?.role == "owner"

    /** 当前用户在各宝宝下的成员角色：babyId → role。 */
    suspend fun membershipRolesForCurrentUser(): Map<UUID, String> {
        val userId = requireCurrentUserId()
        return memberDao.getByUser(userId).associate { it.babyId to it.role }
    }

    /**
     * Loads every member row and counts them, unlike observeMemberCount, which uses the DAO's
     * count query.
     */
    suspend fun countMembers(babyId: UUID): Int = memberDao.getByBaby(babyId).size

    fun observeMemberCount(babyId: UUID): Flow<Int> = memberDao.observeCountByBaby(babyId)

    /**
     * 保存宝宝，并在同一事务内维护当前用户的成员行；头像先持久化到应用私有目录。
     * [relation]、[title] 可选。保存后若为默认宝宝，则设为当前宝宝。
     */
    suspend fun save(
        baby: BabyEntity,
        isNew: Boolean,
        relation: String? = null,
        title: String? = null,
    ) {
        val userId = requireCurrentUserId()
        // The copy runs outside the transaction, and the path it returns is what persistBaby stores.
        val avatarPath = persistAvatarIfNeeded(baby.avatarPath, baby.id)
        val saved =
            db.withTransaction dbTx@{
                persistBaby(
                    userId = userId,
                    isNew = isNew,
                    baby = baby,
                    title = title,
                    avatarPath = avatarPath,
                    relation = relation,
                )
                // Reading back through the user-scoped query confirms the row is visible to this
                // user. Throwing here makes withTransaction roll back both upserts.
                dao.getBabyByIdForUser(baby.id, userId) ?: error("宝宝保存后未能读回：${baby.id}")
            }
        // The isDefault check uses the read-back row, not the caller's input.
        if (saved.isDefault) BabyDataStore.setCurrentBabyId(appContext, userId, saved.id.toString())
        syncEngine.requestSync()
    }

    /** 更新冰箱存放天数；有变更时才触发同步。 */
    suspend fun updateFridgeTtlDays(
        babyId: UUID,
        days: Int,
    ) {
        val userId = requireCurrentUserId()
        // 先校验后写，避免非法值走到本地 Entity。
        MilkExpiry.requireFridgeTtlDays(days)
        val changed =
            db.withTransaction dbTx@{
                // A baby that is missing or not visible, or an unchanged value, yields false, so
                // no write and no sync happen. For example, stored 3 and requested 3 returns
                // false.
                val current = dao.getBabyByIdForUser(babyId, userId) ?: return@dbTx false
                if (current.fridgeTtlDays == days) return@dbTx false
                // Setting dirty and refreshing updatedAt marks the row for the next sync.
                dao.upsert(current.copy(fridgeTtlDays = days, dirty = true, updatedAt = System.currentTimeMillis()))
                true
            }
        if (changed) syncEngine.requestSync()
    }

    /**
     * The new code is always returned to the caller, whatever updateShareCode did with it.
     */
    suspend fun resetShareCode(babyId: UUID): String {
        val userId = requireCurrentUserId()
        val code = ShareCode.generate()
        db.withTransaction dbTx@{
            dao.updateShareCode(babyId, userId, code, System.currentTimeMillis())
        }
        syncEngine.requestSync()
        return code
    }

    /**
     * 软删除宝宝。若删的是当前宝宝，回退到首个可见宝宝（无则清空当前宝宝）。
     */
    suspend fun softDelete(babyId: UUID) {
        val userId = requireCurrentUserId()
        db.withTransaction {
            dao.softDelete(babyId, userId, System.currentTimeMillis())
        }

        // The selection moves only when the deleted baby was the stored current baby; otherwise
        // only a sync is requested.
        if (BabyDataStore.getCurrentBabyId(appContext) != babyId.toString()) {
            syncEngine.requestSync()
            return
        }
        // Takes the first row getBabiesForUser returns after the delete has committed.
        val remaining = dao.getBabiesForUser(userId).firstOrNull()
        if (remaining != null) {
            BabyDataStore.setCurrentBabyId(appContext, userId, remaining.id.toString())
        } else {
            BabyDataStore.clearCurrentBabyId(appContext)
        }
        syncEngine.requestSync()
    }

    suspend fun setCurrentBaby(babyId: UUID) {
        val userId = requireCurrentUserId()
        // Rejects ids the user cannot see, so an invisible id is never stored as current.
        if (dao.getBabyByIdForUser(babyId, userId) == null) {
            error("宝宝不存在或不属于当前用户")
        }
        BabyDataStore.setCurrentBabyId(appContext, userId, babyId.toString())
    }

    /** 设/取消指定宝宝为默认；设为默认时同时设为当前宝宝。 */
    suspend fun setDefaultBaby(
        babyId: UUID,
        asDefault: Boolean,
    ) {
        val userId = requireCurrentUserId()
        db.withTransaction {
            // Defaults on all other babies are cleared first. Then the target is set or unset, so
            // asDefault=false leaves this user with no default baby.
            dao.clearDefaultExcept(userId, babyId)
            dao.setDefaultForOwner(babyId, userId, asDefault)
        }
        // Unsetting the default leaves the current-baby selection untouched.
        if (!asDefault) {
            return
        }
        BabyDataStore.setCurrentBabyId(appContext, userId, babyId.toString())
    }

    /**
     * 解析当前要展示的宝宝：已选的当前宝宝 → 默认宝宝 → 首个宝宝；都没有时清空当前宝宝并返回 null。
     */
    suspend fun resolveCurrentBaby(): BabyEntity? {
        val userId = requireCurrentUserId()
        val selectedId = BabyDataStore.getCurrentBabyId(appContext)
        if (selectedId != null) {
            // UUID.fromString throws on a malformed stored id. A well-formed but stale id (deleted
            // or not visible) falls through to the fallback below.
            val selected = dao.getBabyByIdForUser(UUID.fromString(selectedId), userId)
            if (selected != null) return selected
        }
        val babies = dao.getBabiesForUser(userId)
        // With babies [A, B(default)], B is chosen. If no baby is default, A is chosen. The choice
        // is then stored so later calls hit the fast path.
        val resolved = babies.firstOrNull(BabyEntity::isDefault) ?: babies.firstOrNull()
        if (resolved != null) {
            BabyDataStore.setCurrentBabyId(appContext, userId, resolved.id.toString())
        } else {
            BabyDataStore.clearCurrentBabyId(appContext)
        }
        return resolved
    }

    /** 清空本地会话相关状态。 */
    suspend fun clearLocalSessionState() {
        BabyDataStore.clearSessionLocalState(appContext)
    }

    /** 要求当前用户是该宝宝的群主，否则以 [ownerOnlyMessage] 报错。 */
    suspend fun requireCurrentOwner(
        babyId: UUID,
        ownerOnlyMessage: String,
    ) = requireOwner(babyId, requireCurrentUserId(), ownerOnlyMessage)

    // ---- 内部 ----

    internal suspend fun requireOwner(
        babyId: UUID,
        userId: String,
        ownerOnlyMessage: String,
    ) {
        val membership = memberDao.getMembership(babyId, userId) ?: error("宝宝不存在或不属于当前用户")
        // check throws an IllegalStateException carrying the caller's message when the role is
        // anything but "owner".
        check(membership.role == "owner") { ownerOnlyMessage }
    }

    /**
     * 把 content:// 或 file:// 头像拷入应用私有 avatars 目录并返回新路径；
     * 空串返回空串，已在 avatars 下的现存绝对路径及其他值原样返回。
     */
    private suspend fun persistAvatarIfNeeded(
        avatarPath: String,
        babyId: UUID,
    ): String {
        if (avatarPath.isBlank()) return ""
        val direct = File(avatarPath)
        // A file already stored under avatars is returned as is, so saving again does not copy it
        // again.
        if (direct.isAbsolute && direct.exists() && avatarPath.contains("/avatars/")) return avatarPath
        // If parsing fails, the original string is kept as the avatar path.
        val uri = runCatching { Uri.parse(avatarPath) }.getOrNull() ?: return avatarPath
        val scheme = uri.scheme?.lowercase()
        // Only content and file URIs are copied. Other schemes, or no scheme at all, are kept
        // unchanged.
        if (scheme != ContentResolver.SCHEME_CONTENT && scheme != ContentResolver.SCHEME_FILE) {
            return avatarPath
        }
        // The file name comes from the baby id, for example "<babyId>.jpg" inside the avatars
        // directory.
        return LocalMedia.persistInto(
            appContext,
            uri,
            "avatars",
            "$babyId.jpg",
            "无法读取所选头像",
        )
    }
}
