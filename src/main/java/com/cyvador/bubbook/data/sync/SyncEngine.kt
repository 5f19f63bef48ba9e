/*
 * Turns trashed traces into tombstones and brings cloud media into a local cache directory. For
 * media, a content-addressed key can be recomputed from the bytes by objectKeyForBytes. Any
 * candidate file whose bytes give the same key is reused. Otherwise the bytes are downloaded,
 * validated, checked against the key, written with persistMediaVersion and moved to a stable name.
 */
/*
 * Coordinates syncing between the local Room database and a cloud backend, and exposes error,
 * syncing and pending-join state as StateFlows for the UI to observe. Sync runs launched by
 * requestSync go onto an IO scope, and withExclusiveSync passes work through one Mutex so those
 * blocks never overlap. pullAccess persists the sync_access result to MembershipStore before it
 * replaces the in-memory snapshot. A change in membership or perk baby list fires the injected
 * callback, which by default enqueues SyncWorker. showSessionExpired, showSyncError and clearError
 * always set the two error flows together.
 */
package com.cyvador.bubbook.data.sync

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyDao
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyMemberDao
import com.cyvador.bubbook.data.care.CareNameDao
import com.cyvador.bubbook.data.checklist.ChecklistItemDao
import com.cyvador.bubbook.data.checklist.ChecklistNotifiedStore
import com.cyvador.bubbook.data.checklist.ChecklistScheduler
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.CloudEq
import com.cyvador.bubbook.data.cloud.ObjectDelete
import com.cyvador.bubbook.data.cloud.decode
import com.cyvador.bubbook.data.cloud.encode
import com.cyvador.bubbook.data.cloud.eqTo
import com.cyvador.bubbook.data.custom.CustomRecordTypeDao
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.diagnostics.Breadcrumbs
import com.cyvador.bubbook.data.food.FoodMarkDao
import com.cyvador.bubbook.data.inventory.FormulaExpiryScheduler
import com.cyvador.bubbook.data.inventory.MilkExpiry
import com.cyvador.bubbook.data.inventory.MilkInventoryDao
import com.cyvador.bubbook.data.membership.RedeemStatus
import com.cyvador.bubbook.data.pack.PackEntity
import com.cyvador.bubbook.data.pack.PackItemEntity
import com.cyvador.bubbook.data.pack.PackSectionEntity
import com.cyvador.bubbook.data.persistMediaVersion
import com.cyvador.bubbook.data.reminders.ReminderNotifiedStore
import com.cyvador.bubbook.data.reminders.ReminderRuleDao
import com.cyvador.bubbook.data.reminders.ReminderScheduler
import com.cyvador.bubbook.data.soothe.SootheRecordingDao
import com.cyvador.bubbook.data.supabase.SupabaseBackend
import com.cyvador.bubbook.data.sync.SyncMappers.cloudPhotoObjectKey
import com.cyvador.bubbook.data.sync.SyncMappers.isoToMillis
import com.cyvador.bubbook.data.sync.SyncMappers.looksLikePhotoObjectKey
import com.cyvador.bubbook.data.sync.SyncMappers.traceToCloud
import com.cyvador.bubbook.data.telemetry.InstallTelemetry
import com.cyvador.bubbook.data.traces.PendingTracePhotoDeleteDao
import com.cyvador.bubbook.data.traces.PendingTracePhotoDeleteEntity
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceDao
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.TraceStaleException
import com.cyvador.bubbook.data.vaccine.VaccinePlanDao
import com.cyvador.bubbook.data.vaccine.VaccinePlanIds
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.food.FoodMarkEntity
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity
import com.cyvador.bubbook.data.vaccine.VaccinePlanEntity
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.Volatile
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** [SyncEngine.requestSync] 在同步作用域里发起的那一轮同步；结果已反映在引擎的错误状态里。 */
internal suspend fun requestSyncJob(engine: SyncEngine) {
    engine.syncNow()
}

/** 仅当记录仍处于原回收站状态时，将其改写为墓碑。 */
internal suspend fun writeTombstoneIfStillTrash(
    traceDao: TraceDao,
    traceId: UUID,
    expectedTrashedAt: Long,
    expectedUpdatedAt: Long,
    confirmedUpdatedAt: Long,
): Boolean {
    // A missing record throws IllegalStateException. A record that no longer matches the expected
    // trash fields returns false and is left unchanged.
    val e = traceDao.getById(traceId) ?: error("记录不存在")
    if (!TracePurge.stillOriginalTrash(
            deleted = e.deleted,
            trashedAt = e.trashedAt,
            updatedAt = e.updatedAt,
            expectedTrashedAt = expectedTrashedAt,
            expectedUpdatedAt = expectedUpdatedAt,
        )
    ) {
        return false
    }
    TracePurge.requireLegalLocal(deleted = true, trashedAt = null)
    // The row stays but becomes a tombstone. Its note and local photo path are cleared, it takes
    // the confirmed timestamp and it is marked not dirty.
    traceDao.update(
        e.copy(
            note = "",
            deleted = true,
            trashedAt = null,
            updatedAt = confirmedUpdatedAt,
            dirty = false,
            photoPath = "",
        ),
    )
    return true
}

internal fun contentAddressedMediaName(objectKey: String): String {
    // For example, "photos/ab12" gives "ab12.jpg". A key without '/' is used whole, and "a/b/c"
    // fails because a slash remains.
    val sha = objectKey.substringAfter('/')
    if (sha.isBlank() || sha.contains('/')) error("媒体对象键无效")
    return if (sha.endsWith(".jpg")) sha else "$sha.jpg"
}

internal fun immutableMediaCacheCandidates(
    directory: File,
    existingLocalPath: String,
    legacyLocalName: String,
    objectKey: String,
): List<File> =
    listOfNotNull(
        existingLocalPath.takeIf { it.isNotBlank() }?.let(::File),
        File(directory, legacyLocalName),
        File(directory, contentAddressedMediaName(objectKey)),
    )

/** 把云端媒体落地为本地缓存文件；内容寻址对象命中校验过的缓存时直接复用，否则下载并校验。 */
internal suspend fun materializeCloudMediaFile(
    directory: File,
    existingLocalPath: String,
    legacyLocalName: String,
    objectKey: String,
    legacyObjectKey: String?,
    objectKeyForBytes: (ByteArray) -> String,
    download: suspend () -> ByteArray,
    validateBytes: (ByteArray) -> Unit = {},
): String {
    // A null legacy key counts as content-addressed. A key equal to the legacy key, ignoring case,
    // always downloads and skips the hash checks.
    val contentAddressed = !objectKey.equals(legacyObjectKey, ignoreCase = true)
    if (contentAddressed) {
        val cached =
            matchingCloudMediaCache(
                objectKey = objectKey,
                candidates =
                    immutableMediaCacheCandidates(
                        directory = directory,
                        existingLocalPath = existingLocalPath,
                        legacyLocalName = legacyLocalName,
                        objectKey = objectKey,
                    ),
                objectKeyForBytes = objectKeyForBytes,
            )
        if (cached != null) return cached.absolutePath
    }
    val bytes = download()
    validateBytes(bytes)
    if (contentAddressed) {
        // This stops mismatched bytes from being cached under a key, where later cache hits would
        // keep reusing them.
        check(objectKeyForBytes(bytes).equals(objectKey, ignoreCase = true)) {
            "云端媒体内容与对象键不一致"
        }
    }
    val target = contentAddressedMediaName(objectKey)
    val written = persistMediaVersion(directory, target, ByteArrayInputStream(bytes))
    if (!contentAddressed) return written.absolutePath
    val stable = File(directory, target)
    retainContentAddressedFile(written, stable)
    return stable.absolutePath
}

/** 将当前内容寻址缓存移动到对象键推导出的稳定文件名（已是稳定名时原样保留）。 */
internal fun retainContentAddressedFile(
    written: File,
    stable: File,
) {
    if (written.absolutePath == stable.absolutePath) return
    // If rename fails, the file is copied and the original deleted. A failed delete throws and
    // leaves the copy at the stable name.
    if (!written.renameTo(stable)) {
        written.copyTo(stable, overwrite = true)
        check(written.delete()) { "无法删除临时媒体: ${written.absolutePath}" }
    }
}

internal fun matchingCloudMediaCache(
    objectKey: String,
    candidates: List<File>,
    objectKeyForBytes: (ByteArray) -> String,
): File? =
    candidates.firstOrNull {
        // These cheap checks run first, so hashing the full file happens only for absolute,
        // non-empty regular files.
        it.isAbsolute &&
            it.isFile &&
            it.length() > 0L &&
            objectKeyForBytes(it.readBytes()).equals(objectKey, ignoreCase = true)
    }

class SyncEngine(
    context: Context,
    // 远端后端：生产默认 [SupabaseBackend]。
    internal val cloud: CloudBackend = SupabaseBackend,
    // 会话接缝：生产默认 [AuthSyncSession]。
    private val auth: SyncSession = AuthSyncSession(),
    // 数据库可注入，默认取应用级单例。
    internal val db: BabyDatabase = BabyDatabase.getDatabase(context.applicationContext),
    // 会员状态或 perk 清单变化后触发的回调。
    private val onMembershipChanged: suspend () -> Unit = { SyncWorker.enqueue(context) },
) {
    // Volatile so that a reset by clearError or showSessionExpired on one thread is seen by sync
    // work running on IO threads.
    @Volatile
    internal var inventoryConflictUserId: String? = null

    // Holds the last decoded sync_access result and stays null until the first pullAccess. It is
    // assigned only after cacheAccess finishes, so it never runs ahead of the stored membership
    // state.
    @Volatile
    private var syncAccess: CloudSyncAccess? = null

    internal var syncUserId: String? = null

    internal val appContext = context.applicationContext
    internal val babyDao = db.babyDao()
    internal val memberDao = db.babyMemberDao()
    internal val traceDao = db.traceDao()
    internal val pendingTracePhotoDeleteDao = db.pendingTracePhotoDeleteDao()
    internal val vaccinePlanDao = db.vaccinePlanDao()
    internal val lotDao = db.milkInventoryDao()
    internal val reminderDao = db.reminderRuleDao()
    internal val supplyDao = db.householdSupplyDao()
    internal val checklistDao = db.checklistItemDao()
    internal val packDao = db.packDao()
    internal val sootheRecordingDao = db.sootheRecordingDao()
    internal val customTypeDao = db.customRecordTypeDao()
    internal val foodMarkDao = db.foodMarkDao()
    internal val careNameDao = db.careNameDao()

    // The only lock withExclusiveSync takes. Mutex is not reentrant, so an action that calls
    // withExclusiveSync again would suspend forever.
    private val mutex = Mutex()

    // SupervisorJob keeps one failed launch from cancelling the scope, so later requestSync calls
    // still run.
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 最近一次同步失败的用户态原因；null 表示无错。
     */
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /**
     * 最近一次同步错误是否由会话过期触发。
     * 随 [clearError] / [showSessionExpired] / [showSyncError] 成对更新，与 [lastError] 同生命周期。
     */
    private val _lastErrorOpensLogin = MutableStateFlow(false)
    val lastErrorOpensLogin: StateFlow<Boolean> = _lastErrorOpensLogin.asStateFlow()

    /** 同步进行中标记。 */
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    /** 各孩子待处理加入请求数，键为小写的孩子 id。 */
    private val _pendingJoinCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val pendingJoinCounts: StateFlow<Map<String, Int>> = _pendingJoinCounts.asStateFlow()

    /** 计数不大于 0 时移除该孩子的条目。 */
    internal fun updatePendingJoinCount(babyId: UUID, count: Int) {
        // Keys are lowercased with Locale.ROOT so lookups by lowercase id match whatever the
        // device locale is.
        val key = babyId.toString().lowercase(Locale.ROOT)
        // The map is copied and then reassigned so that StateFlow sees a new, unequal value and
        // emits it.
        val counts = _pendingJoinCounts.value.toMutableMap()
        if (count <= 0) {
            counts.remove(key)
        } else {
            counts[key] = count
        }
        _pendingJoinCounts.value = counts
    }

    internal fun decrementPendingJoinCount(babyId: UUID) {
        val key = babyId.toString().lowercase(Locale.ROOT)
        // A missing key counts as 0, so 0 - 1 = -1 removes the entry. With a count of 1 the entry
        // is also removed, so counts never go negative.
        updatePendingJoinCount(babyId, (_pendingJoinCounts.value[key] ?: 0) - 1)
    }

    fun clearError() {
        // 清错时一并撤销库存冲突的账号放行
        inventoryConflictUserId = null
        _lastError.value = null
        _lastErrorOpensLogin.value = false
    }

    /**
     * 会话过期时走"请重新登录"文案，且标记 [lastErrorOpensLogin]。
     */
    fun showSessionExpired() {
        inventoryConflictUserId = null
        // The text is resolved in the app's selected language through forAppLanguage.
        _lastError.value = appContext.forAppLanguage().getString(R.string.sync_error_auth)
        _lastErrorOpensLogin.value = true
    }

    private fun showSyncError(e: Exception) {
        val msgRes = humanizeSyncError(e)
        val msg = appContext.forAppLanguage().getString(msgRes)
        _lastError.value = msg
        // auth 类失败（会话过期）映射到 sync_error_auth，挂上"重新登录"出口；其它类型走普通提示
        _lastErrorOpensLogin.value = msgRes == R.string.sync_error_auth
        Breadcrumbs.record("sync_fail", mapOf("error" to msg))
    }

    /** 在同步作用域中异步发起一次同步 */
    fun requestSync() {
        // Returns at once, without waiting for the sync to finish.
        syncScope.launch { requestSyncJob(this@SyncEngine) }
    }

    internal suspend fun <T> withExclusiveSync(action: suspend () -> T): T = withContext(Dispatchers.IO) {
        // The action runs on IO while holding the mutex, so callers queue behind any earlier
        // holder.
        mutex.withLock { action() }
    }

    private suspend fun pullAccess(userId: String): CloudSyncAccess {
        // 一次 `sync_access` RPC 取回会员权益与同步门控，先固化到本地再更新内存快照
        val rtn = cloud.rpc("sync_access")
        // typeOf gives the codec the full CloudSyncAccess type to decode the raw RPC result into.
        val access: CloudSyncAccess = cloud.codec.decode(typeOf<CloudSyncAccess>(), rtn)
        cacheAccess(userId, access)
        syncAccess = access
        return access
    }

    /**
     * 固化会员态与 perk 孩子清单；任一变化时触发 [onMembershipChanged]，会员态翻转时再上报一次安装遥测。
     */
    private suspend fun cacheAccess(userId: String, access: CloudSyncAccess) {
        // The old values are read before they are overwritten, so the comparisons below see the
        // previous state for this userId.
        val wasMember = MembershipStore.isMember(appContext, userId)
        val oldPerks = MembershipStore.perkBabyIds(appContext, userId)
        val newPerks = SyncPushScope.perkBabyIds(access)
        MembershipStore.setMember(appContext, userId, access.isMember)
        MembershipStore.setPerkBabyIds(appContext, userId, newPerks)
        // For example, a member whose status is unchanged but whose perk list goes from {A} to {A,
        // B} fires only the callback. A non-member who becomes a member also triggers telemetry.
        if (wasMember != access.isMember || oldPerks != newPerks) {
            onMembershipChanged()
        }
        if (wasMember != access.isMember) {
            InstallTelemetry.trigger(appContext)
        }
    }

    /*
    * Runs cloud sync steps for the signed-in account on IO threads, aborting when the account changes
    * mid-sync. Per-round state lives in syncAccess and syncUserId, and writableBabyIds and
    * ensureSyncSession throw IllegalStateException until these are set. Code redemption runs
    * exclusively with other sync work.
    */

    /**
     * 本轮同步中可写的宝宝 ID：取该用户的 baby_members 记录，再按本轮同步权限筛选。
     * 没有本轮同步权限时抛出 IllegalStateException。
     */
    private suspend fun writableBabyIds(userId: String): Set<UUID> {
        val access = syncAccess
            ?: throw IllegalStateException("没有本轮同步权限")
        val rows = memberDao.getByUser(userId).map { it.babyId }
        return com.cyvador.bubbook.data.sync.SyncPushScope.writableBabyIds(access, rows)
    }

    /** 在 IO 线程上直接设置该用户的会员状态（内部测试用）。 */
    internal suspend fun devSetMembership(userId: String, member: Boolean): Boolean = withContext(Dispatchers.IO) {
        devSetMembershipBlock(userId, member)
    }

    /** 兑换会员码；与其他同步操作互斥执行。 */
    internal suspend fun redeemCode(userId: String, code: String): RedeemStatus = withExclusiveSync {
        redeemCodeBlock(userId, code)
    }

    /** 校验协程未取消且当前登录账号仍为 [userId]，否则以取消异常中止。 */
    internal suspend fun ensureSession(userId: String) {
        coroutineContext.ensureActive()
        // Throwing CancellationException makes coroutines treat an account switch as cancellation
        // rather than failure, so surrounding work unwinds quietly.
        if (auth.currentUserIdOrNull() != userId) {
            throw CancellationException("同步期间账号已切换")
        }
    }

    /** 对当前同步会话的账号执行 [ensureSession]；没有同步会话时抛出 IllegalStateException。 */
    internal suspend fun ensureSyncSession() {
        ensureSession(syncUserId ?: throw IllegalStateException("当前没有同步会话"))
    }

    /** 在 IO 线程上立即执行一次同步。 */
    suspend fun syncNow(): Boolean = withContext(Dispatchers.IO) {
        syncNowBlock()
    }

    /**
     * 一轮完整同步：先取会员权限与快照，再按表拉取 `(after, through]`，最后推送本地改动并清理回收站。
     * 未登录时什么也不做并返回 false；失败时写入错误提示并返回 false。
     */
    private suspend fun syncNowBlock(): Boolean = withExclusiveSync {
        // Signed out (pure local use): there is no cloud account to sync with.
        if (auth.currentUserIdOrNull() == null) return@withExclusiveSync false
        _isSyncing.value = true
        try {
            val userId = auth.awaitUsableSessionUserId()
            syncUserId = userId
            ensureSyncSession()
            val access = pullAccess(userId)
            ensureSyncSession()
            val snapshot: CloudSyncSnapshot = cloud.codec.decode(typeOf<CloudSyncSnapshot>(), cloud.rpc("sync_snapshot"))
            ensureSyncSession()
            val through = snapshot.revision
            val after = SyncPreferences.getLastPulledRevision(appContext, userId)
            val renewed = pullMembers(userId, snapshot.members, after)
            healMissingBabies(userId, renewed)
            pullBabies(userId, after, through)
            pullTraces(userId, after, through)
            pullVaccinePlan(userId, after, through)
            pullLots(userId, after, through)
            pullSupplies(userId, after, through, snapshot.supplyOwnerIds)
            pullReminderRules(userId, after, through)
            pullChecklistItems(userId, after, through)
            pullPacks(userId, after, through)
            pullSootheRecordings(userId, after, through)
            pullCustomRecordTypes(userId, after, through)
            pullFoodMarks(userId, after, through)
            pullCareNames(userId, after, through)
            _pendingJoinCounts.value = snapshot.pendingJoinCounts.mapKeys { it.key.lowercase(Locale.ROOT) }
            ensureSyncSession()
            SyncPreferences.setLastPulledRevision(appContext, userId, through)
            SyncPreferences.markCachedUser(appContext, userId)
            if (SyncPushScope.canPushOwnBabies(access)) pushBabies(userId)
            if (SyncPushScope.canPushAny(access)) {
                val cloudMemberBabyIds = snapshot.members.filter { it.userId == userId }.mapTo(HashSet()) { UUID.fromString(it.babyId) }
                pushRelations(userId, cloudMemberBabyIds)
                pushTraces(userId)
                pushVaccinePlan(userId)
                pushLots(userId)
                pushSupplies(SyncPushScope.writableSupplyOwners(access, snapshot.supplyOwnerIds))
                pushReminderRules(userId)
                pushChecklistItems(userId)
                pushPackTree(userId)
                pushSootheRecordings(userId)
                pushCustomRecordTypes(userId)
                pushFoodMarks(userId)
                pushCareNames(userId)
            }
            purgeExpiredTrash()
            sweepPendingTracePhotos()
            _lastError.value = null
            _lastErrorOpensLogin.value = false
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            showSyncError(e)
            false
        } finally {
            syncUserId = null
            _isSyncing.value = false
        }
    }

    /** 兑换会员码：调用 `redeem_code`，随后刷新会员权限。 */
    private suspend fun redeemCodeBlock(userId: String, code: String): RedeemStatus {
        ensureSession(userId)
        val raw = cloud.rpc("redeem_code", buildJsonObject { put("p_code", code) })
        val status = RedeemStatus.fromWire(cloud.codec.decode(typeOf<String>(), raw))
        ensureSession(userId)
        pullAccess(userId)
        return status
    }

    /** 调用 `dev_set_my_membership` 设定会员状态，随后刷新会员权限；返回服务端的会员状态。 */
    private suspend fun devSetMembershipBlock(userId: String, member: Boolean): Boolean {
        ensureSession(userId)
        cloud.rpc("dev_set_my_membership", cloud.encode(SetMembershipParams(member)).jsonObject)
        ensureSession(userId)
        return pullAccess(userId).isMember
    }

    /** 取 [table] 中修订号落在 `(after, through]` 的一页（至多 500 行，升序）。 */
    internal suspend inline fun <reified T> fetchRevisionPage(
        table: String,
        where: List<CloudEq>,
        after: Long,
        through: Long,
    ): List<T> {
        ensureSyncSession()
        val json = cloud.selectRevisionPage(table, after, through, 500L, where)
        val rows = cloud.codec.decode<List<T>>(typeOf<List<T>>(), json)
        ensureSyncSession()
        return rows
    }

    // Merge remote into local: last-writer-wins via dirty + UPDATED_AT comparison.
    internal suspend fun mergeBaby(remote: CloudBabyDto) {
        ensureSyncSession()
        val id = java.util.UUID.fromString(remote.id)
        val existing = babyDao.getByIdRaw(id)
        val remoteMs = SyncMappers.isoToMillis(remote.updatedAt)
        // A baby with no local row is always written. Otherwise the local dirty flag and updatedAt
        // are weighed against the remote millis.
        if (existing != null && !SyncMerge.shouldApplyRemote(existing.dirty, existing.updatedAt, remoteMs)) return

        // A missing row or a null path both become "", the same input materializeAvatarFromCloud
        // passes.
        val localAvatar = existing?.avatarPath.orEmpty()
        val newAvatarPath =
            resolveLocalAvatarAfterPull(localAvatar, remote.avatarPath, id)

        db.withTransaction { mergeBabyRemote(id, remoteMs, remote, newAvatarPath) }
    }

    // Applies the pulled memberships and returns the ids of babies whose membership
    // revision moved past the previously seen one.
    private suspend fun pullMembers(
        userId: String,
        remotes: List<CloudMemberDto>,
        previousActiveMemberRevision: Long
    ): Set<UUID> {
        ensureSyncSession()
        val membersByBaby = remotes.groupBy { it.babyId }
        val membershipRevokedBabyIds = mutableSetOf<UUID>()
        // Each baby's rows must hold exactly one row for userId, or single throws and aborts the
        // whole pull before anything is written.
        membersByBaby.forEach { (babyId, rows) ->
            val current = rows.single { it.userId == userId }
            check(current.syncRevision > 0L) { "成员同步版本无效" }
            // A previous revision of 0 means nothing was seen yet, so no baby is marked; e.g.
            // previous 5 and current 7 marks the baby, current 5 does not.
            if (previousActiveMemberRevision > 0L &&
                current.syncRevision > previousActiveMemberRevision
            ) {
                val parsedBabyId = UUID.fromString(babyId)
                membershipRevokedBabyIds += parsedBabyId
                clearBabyBootstrap(userId, parsedBabyId)
                // Each marked baby's rows need exactly one owner row, whose user id picks which
                // supplies flag is cleared.
                val ownerUserId = rows.single { it.role == "owner" }.userId
                SyncPreferences.clearFlag(
                    appContext,
                    userId,
                    SyncPreferences.SyncFlag.Supplies,
                    ownerUserId
                )
            }
        }
        // All upserts commit together, so a failure leaves no partly applied membership set.
        db.withTransaction {
            membersByBaby.forEach { (babyId, rows) ->
                val babyUuid = UUID.fromString(babyId)
                rows.forEach { remote ->
                    val local = memberDao.getMembership(babyUuid, remote.userId)
                    val pulled = SyncMappers.memberFromCloud(remote)
                    memberDao.upsert(if (local?.relationDirty == true) pulled.copy(relation = local.relation, relationDirty = true) else pulled)
                }
            }
        }
        // Only babies where this user has a row count, so other members' rows never keep a baby
        // local.
        val remoteBabyIds = remotes.filter { it.userId == userId }.map { UUID.fromString(it.babyId) }.toSet()
        // Local memberships missing remotely are evicted unless they hold unsynced own changes.
        memberDao.getByUser(userId).forEach { member ->
            ensureSyncSession()
            if (member.babyId !in remoteBabyIds) {
                val local = babyDao.getByIdRaw(member.babyId)
                // A missing baby is kept only if it exists, is dirty, is not deleted and is owned
                // by userId.
                if (local == null || !local.dirty || local.deleted || local.ownerUserId != userId) {
                    evictLocalBaby(userId, member.babyId, SyncPreferences.cachedUserIds(appContext))
                }
            }
        }
        ensureSyncSession()
        // With no stored selection there is nothing to repair.
        val currentBabyId = BabyDataStore.getCurrentBabyId(appContext) ?: return membershipRevokedBabyIds
        if (babyDao.getBabyByIdForUser(UUID.fromString(currentBabyId), userId) != null) {
            return membershipRevokedBabyIds
        }
        // The selected baby is no longer visible: fall back to the first one, or clear the selection.
        val fallbackBaby = babyDao.getBabiesForUser(userId).firstOrNull()
        ensureSyncSession()
        if (fallbackBaby != null) {
            BabyDataStore.setCurrentBabyId(appContext, userId, fallbackBaby.id.toString())
        } else {
            BabyDataStore.clearCurrentBabyId(appContext)
        }
        return membershipRevokedBabyIds
    }

    private suspend fun pushRelations(userId: String, cloudMemberBabyIds: Set<UUID>) {
        val access = syncAccess ?: error("没有本轮同步权限")
        // Members may write to every baby they belong to in the cloud. Other users are limited to
        // babies that are both writable and cloud memberships.
        val writable = if (access.isMember) cloudMemberBabyIds else writableBabyIds(userId).intersect(cloudMemberBabyIds)
        memberDao.getRelationDirty()
            .filter { it.userId == userId && it.babyId in writable }
            .forEach { row ->
                val relation = row.relation ?: error("称呼为空不能上传")
                ensureSyncSession()
                val params = SetMyBabyRelationParams(row.babyId.toString(), relation)
                val saved = cloud.rpc(
                    "set_my_baby_relation",
                    Json.decodeFromString<JsonElement>(
                        cloud.codec.encode(typeOf<SetMyBabyRelationParams>(), params),
                    ).jsonObject,
                ).let { cloud.codec.decode(typeOf<String>(), it) as String }
                ensureSyncSession()
                // A mismatch throws, so the row is never marked synced.
                if (saved != relation) error("云端称呼与本地不一致")
                db.withTransaction {
                    // Only mark as synced if the local row was not edited meanwhile.
                    val local = memberDao.getMembership(row.babyId, userId)
                    if (local?.relation == relation && local.relationDirty) {
                        memberDao.upsert(local.copy(relationDirty = false))
                    }
                }
            }
    }

    /**
     * When after is 0 there is no earlier sync point, so the per-baby backfill below is skipped.
     */
    private suspend fun pullVaccinePlan(userId: String, after: Long, through: Long) {
        val merge: suspend (List<CloudVaccinePlanDto>) -> Unit = { rows -> rows.forEach { mergeVaccinePlan(it) } }
        pullRevisionPages(after, through, { it.syncRevision }, { from, to -> fetchRevisionPage<CloudVaccinePlanDto>("vaccine_plan_entries", emptyList(), from, to) }, merge)
        for (babyId in memberDao.getByUser(userId).map { it.babyId }) {
            ensureSyncSession()
            if (after > 0L && SyncPreferences.isFlag(appContext, userId, SyncPreferences.SyncFlag.VaccinePlan, babyId.toString())) continue
            if (after > 0L) {
                // Pull this baby's rows from the start up to the previous sync point
                val filters = listOf(eqTo("baby_id", babyId.toString()))
                pullRevisionPages(0L, after, { it.syncRevision }, { from, to -> fetchRevisionPage<CloudVaccinePlanDto>("vaccine_plan_entries", filters, from, to) }, merge)
            }
            ensureSyncSession()
            SyncPreferences.markFlag(appContext, userId, SyncPreferences.SyncFlag.VaccinePlan, babyId.toString())
        }
    }

    /** 各表“该宝宝已补拉”标记对应的 [SyncPreferences.SyncFlag]。 */
    private fun backfillFlag(table: String): SyncPreferences.SyncFlag = when (table) {
        "reminder_rules" -> SyncPreferences.SyncFlag.Reminders
        "checklist_items" -> SyncPreferences.SyncFlag.Checklist
        "packs" -> SyncPreferences.SyncFlag.Packs
        "pack_sections" -> SyncPreferences.SyncFlag.PackSections
        "pack_items" -> SyncPreferences.SyncFlag.PackItems
        "soothe_recordings" -> SyncPreferences.SyncFlag.SootheRecordings
        "custom_record_types" -> SyncPreferences.SyncFlag.CustomTypes
        "food_marks" -> SyncPreferences.SyncFlag.FoodMarks
        "care_names" -> SyncPreferences.SyncFlag.CareNames
        else -> error("没有补拉标记的表: $table")
    }

    private suspend fun isBackfilled(userId: String, table: String, babyId: UUID): Boolean =
        SyncPreferences.isFlag(appContext, userId, backfillFlag(table), babyId.toString())

    private suspend fun markBackfilled(userId: String, table: String, babyId: UUID) =
        SyncPreferences.markFlag(appContext, userId, backfillFlag(table), babyId.toString())

    private suspend fun mergeVaccinePlan(remote: CloudVaccinePlanDto) = VaccinePlanMergeBlock(this, remote)()

    internal suspend fun mergeSupply(remote: CloudHouseholdSupplyDto) = mergeSupplyBlock(remote)

    private suspend fun mergeReminderRule(remote: CloudReminderRuleDto) = mergeReminderRuleBlock(remote)

    /**
     * Maps the row first; a row whose schedule cannot be mapped is logged and skipped. The read of
     * the local row and any writes share one transaction, so no other write can slip in between
     * them.
     */
    private suspend fun mergeChecklistItem(remote: CloudChecklistItemDto) {
        ensureSyncSession()
        val item = SyncMappers.checklistItemFromCloud(remote)
        if (item == null) {
            AppLog.w(
                TAG,
                "跳过调度不认识的云端清单事项 id=${remote.id}: " +
                    SyncMappers.checklistScheduleProblem(remote),
            )
            return
        }
        applyRemoteChecklistItem(remote, item)
    }

    // Pushes the dirty local packs to the cloud, merging with the remote copy when the remote one is newer.
    suspend fun pushPacks(userId: String, dirty: List<PackEntity>) {
        // An empty list returns before any cloud or database call.
        if (dirty.isEmpty()) return
        // Computed once per push, so every pack in the batch is checked against the same set of
        // baby ids.
        val allowed = writableBabyIds(userId)
        for (local in dirty) {
            // Called again before each cloud step, so every network call in the loop is preceded
            // by this check.
            ensureSyncSession()
            if (local.babyId !in allowed) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏出门包: ${local.id} baby=${local.babyId}")
                continue
            }
            ensureSyncSession()
            val selected = cloud.select("packs", listOf(eqTo("id", local.id.toString())))
            // The select filters on the pack id, so only the first row is used; no row gives null
            // and the local pack is pushed.
            val remote = (cloud.codec.decode(typeOf<List<CloudPackDto>>(), selected) as List<CloudPackDto>)
                .firstOrNull()
            ensureSyncSession()
            // cloud.updatedAt>local.updatedAt 才拉覆盖,否则本地为真
            if (remote != null && SyncMappers.isoToMillis(remote.updatedAt) > local.updatedAt) {
                mergePack(remote)
                continue
            }
            val outgoing = SyncMappers.packToCloud(local)
            ensureSyncSession()
            val encoded = cloud.codec.encode(typeOf<CloudPackDto>(), outgoing)
            // The encoded string is parsed back into a JSON element and wrapped in a one-row array
            // for upsert.
            val rows = JsonArray(listOf(Json.decodeFromString(JsonElement.serializer(), encoded)))
            val upserted = cloud.upsert("packs", rows)
            val uploaded = (cloud.codec.decode(typeOf<List<CloudPackDto>>(), upserted) as List<CloudPackDto>)
                .first()
            ensureSyncSession()
            val updatedAt = SyncMappers.isoToMillis(uploaded.updatedAt)
            // A server-stamped time later than the local one means the returned row is merged
            // rather than stored directly.
            if (updatedAt > local.updatedAt) {
                // 云端返回的 updated_at 比本地新则用云端
                mergePack(uploaded)
                continue
            }
            // 仅当本地版本未变时写回云端结果
            db.withTransaction {
                val current = packDao.getById(local.id)
                if (current != null && current.updatedAt == local.updatedAt) {
                    packDao.insert(current.copy(dirty = false, updatedAt = updatedAt))
                }
            }
        }
    }

    /*
    * Pushes every dirty local baby record for one user to the cloud `babies` table and returns the
    * ids it touched. Records owned by another account, or whose avatar file is missing, are skipped.
    * For the rest, the existing cloud row is read, `SyncMappers.planAvatarPush` decides whether to
    * upload the avatar, and the row is written through `invokeCreateBaby` and then `pushOwnerFields`.
    * Whenever a cloud `updatedAt` is newer than the local one, the cloud row is merged in place of
    * the local push. `ensureSyncSession` runs before each cloud step.
    */

    private suspend fun pushBabies(userId: String): Set<UUID> {
        val dirty = babyDao.getDirty()
        // With nothing dirty, an empty set comes back without any cloud call.
        if (dirty.isEmpty()) return emptySet()
        val changedBabies = mutableSetOf<UUID>()
        for (baby in dirty) {
            ensureSyncSession()
            // 不能把其他账号的宝宝档案推到当前云端。
            if (baby.ownerUserId != userId) {
                AppLog.w(TAG, "跳过其他账号尚未上传的宝宝档案: ${baby.id}")
                continue
            }
            if (localAvatarFileMissing(baby)) {
                skipMissingFile("baby_avatar", baby.id.toString(), baby.avatarPath)
                continue
            }
            // A null file gives null bytes and a null file name, so the plan is built with no
            // avatar content.
            val avatarFile = localAvatarFileForUploadOrNull(baby)
            val avatarBytes = avatarFile?.readBytes()

            // 先查云端已有的行，再据此计算头像推送计划。
            ensureSyncSession()
            val cloudRows = cloud.select("babies", listOf(eqTo("id", baby.id.toString())))
            val decodedRows = cloud.codec.decode<List<CloudBabyDto>>(cloudRows)
            ensureSyncSession()
            // Only the first decoded row is used; an empty result means no cloud row, which
            // reaches the plan as `cloudRowExists = false` and an empty current path.
            val existing = decodedRows.firstOrNull()

            val push = SyncMappers.planAvatarPush(
                babyId = baby.id,
                localAvatarPath = baby.avatarPath,
                localFileName = avatarFile?.name,
                localBytes = avatarBytes,
                remoteBabyExists = existing != null,
                remoteAvatarPath = existing?.avatarPath ?: "",
            )

            val uploadedAvatarPath: String?
            val createdDto: CloudBabyDto
            when (push) {
                is SyncMappers.AvatarPush.Upload -> {
                    // 云端还没有这一行时，先以空头像路径建档。
                    val rowDto = if (existing == null) {
                        // The row must exist before the avatar upload; its returned DTO supplies
                        // the `updatedAt` checked just below.
                        invokeCreateBaby(baby, cloudAvatarPath = "")
                    } else {
                        existing
                    }
                    // 云端行比本地新：以云端为准合并，不再上传头像。
                    if (SyncMappers.isoToMillis(rowDto.updatedAt) > baby.updatedAt) {
                        // The id is still counted as changed even though the local push is
                        // abandoned.
                        changedBabies.add(baby.id)
                        mergeBaby(rowDto)
                        continue
                    }

                    // This throw, like the key check below, leaves the loop, so later dirty babies
                    // are not pushed and no set is returned.
                    if (avatarBytes == null) {
                        throw IllegalStateException("宝宝头像文件不存在: ${baby.id}")
                    }
                    // The planned key must equal the key derived from the actual bytes, ignoring
                    // case, so the stored object matches its content.
                    if (!push.objectKey.equals(
                            SyncMappers.cloudAvatarObjectKey(baby.id, avatarBytes),
                            ignoreCase = true,
                        )
                    ) {
                        throw IllegalStateException("头像对象键和文件内容不一致")
                    }
                    ensureSyncSession()
                    cloud.uploadObject(
                        bucket = "baby-avatars",
                        key = push.objectKey,
                        bytes = avatarBytes,
                        contentType = StorageImageMime.fromBytes(avatarBytes),
                        upsert = true,
                    )
                    ensureSyncSession()
                    // Only this branch sets `uploadedAvatarPath`; it reaches
                    // `applyBabyPushSuccess` on success.
                    uploadedAvatarPath = retainUploadedAvatar(baby.id, avatarBytes)
                    createdDto = invokeCreateBaby(baby, cloudAvatarPath = push.objectKey)
                }

                is SyncMappers.AvatarPush.Keep -> {
                    // 头像无需上传：沿用推送计划给出的路径。
                    uploadedAvatarPath = null
                    createdDto = invokeCreateBaby(baby, cloudAvatarPath = push.avatarPath)
                }
            }

            changedBabies.add(baby.id)
            // The comparison is strictly greater: a cloud time of 1000 against local 900 merges,
            // while equal times continue to the owner-field push.
            if (SyncMappers.isoToMillis(createdDto.updatedAt) > baby.updatedAt) {
                // 云端版本更新：以云端为准合并。
                mergeBaby(createdDto)
            } else {
                val updateUpdatedAt = createdDto.updatedAt
                var ownerFieldsDto = pushOwnerFields(baby, updateUpdatedAt)
                // 推送拥有者字段后，云端若更新则合并，否则记录推送成功。
                if (SyncMappers.isoToMillis(ownerFieldsDto.updatedAt) > baby.updatedAt) {
                    mergeBaby(ownerFieldsDto)
                } else {
                    applyBabyPushSuccess(baby, ownerFieldsDto, uploadedAvatarPath ?: baby.avatarPath)
                }
            }
        }
        // Skipped babies are absent; merged and pushed babies are both present.
        return changedBabies
    }

    /*
    * Pushes baby profiles to the cloud backend and writes the accepted result back into the Room
    * database. New babies are created through the create_baby RPC. Owner-only fields are patched
    * under an updated_at guard, and that push falls back to reading the current cloud row. Uploaded
    * avatar bytes are kept under a content-derived file name in the app's avatars directory.
    * ensureSyncSession is called before and after every cloud call, so each network step is bracketed
    * by the same session check.
    */

    /**
     * Returns true only for a non-blank path that is not a cloud avatar key and is either relative
     * or absent on disk. A blank path or an object key counts as not missing.
     */
    private fun localAvatarFileMissing(baby: BabyEntity): Boolean {
        val path = baby.avatarPath
        if (path.isBlank() || SyncMappers.looksLikeAvatarObjectKey(path)) return false
        val localFile = File(path)
        return !localFile.isAbsolute || !localFile.exists()
    }

    /**
     * The breadcrumb records only the kind and id, while the local path goes to the log message
     * alone.
     */
    private fun skipMissingFile(kind: String, id: String, path: String) {
        AppLog.w("SyncEngine", "本机文件不存在，跳过同步: $kind $id → $path")
        Breadcrumbs.record("sync_skip_missing_file", mapOf("kind" to kind, "id" to id))
    }

    /**
     * Follows the same rules as localAvatarFileMissing, but a relative or absent file throws
     * IllegalStateException instead of returning a flag. Blank paths and object keys yield null
     * because there is nothing local to upload.
     */
    private fun localAvatarFileForUploadOrNull(baby: BabyEntity): File? {
        val path = baby.avatarPath
        if (path.isBlank() || SyncMappers.looksLikeAvatarObjectKey(path)) return null
        val localFile = File(path)
        check(localFile.isAbsolute && localFile.exists()) {
            "宝宝头像文件不存在: ${baby.id} → $path"
        }
        return localFile
    }

    internal suspend fun invokeCreateBaby(
        baby: BabyEntity,
        cloudAvatarPath: String,
    ): CloudBabyDto {
        ensureSyncSession()
        val params = CreateBabyParams(
            p_id = baby.id.toString(),
            p_nick_name = baby.nickName,
            p_birthday = baby.birthday,
            p_gender = baby.gender,
            p_avatar_path = cloudAvatarPath,
            p_theme_color = baby.themeColor,
            p_due_date = baby.dueDate,
            p_premature_correction = baby.prematureCorrection,
            p_is_default = baby.isDefault,
            p_share_code = baby.shareCode,
            p_deleted = baby.deleted,
            p_created_at = SyncMappers.millisToIso(baby.createdAt),
            p_updated_at = SyncMappers.millisToIso(baby.updatedAt),
        )
        // The params are encoded with the backend's codec and re-parsed into a JsonObject because
        // rpc takes JSON. The jsonObject call throws if the encoding is not a JSON object.
        val paramsJson = Json.decodeFromString(
            JsonElement.serializer(),
            cloud.codec.encode(typeOf<CreateBabyParams>(), params),
        ).jsonObject
        val response = cloud.rpc("create_baby", paramsJson)
        val created: CloudBabyDto = cloud.codec.decode(typeOf<CloudBabyDto>(), response)
        ensureSyncSession()
        return created
    }

    internal suspend fun pushOwnerFields(
        baby: BabyEntity,
        updatedAtRaw: String,
    ): CloudBabyDto {
        ensureSyncSession()
        val ttlDays = MilkExpiry.requireFridgeTtlDays(baby.fridgeTtlDays)
        val vaccineId = VaccinePlanIds.require(baby.vaccinePlan)
        val patch = Json.decodeFromString(
            JsonElement.serializer(),
            cloud.codec.encode(
                typeOf<CloudBabyOwnerPatch>(),
                CloudBabyOwnerPatch(ttlDays, vaccineId, baby.title),
            ),
        )
        val response = cloud.update(
            "babies",
            patch,
            listOf(
                eqTo("id", baby.id.toString()),
                eqTo("updated_at", updatedAtRaw),
            ),
        )
        val rows: List<CloudBabyDto> = cloud.codec.decode(typeOf<List<CloudBabyDto>>(), response)
        ensureSyncSession()
        // Zero matching rows, or more than one, gives null and drops into the fallback read below.
        val saved = rows.singleOrNull()
        if (saved != null) {
            // A matched row must echo the sent TTL, vaccine plan and title, so a silently ignored
            // column is still caught.
            check(
                saved.fridgeTtlDays == ttlDays &&
                    saved.vaccinePlan == vaccineId &&
                    saved.title == baby.title
            ) { "宝宝档案补充字段没有写上云端" }
            return saved
        }
        // No row matched the updated_at guard: read the current cloud row instead.
        ensureSyncSession()
        val selected = cloud.select("babies", listOf(eqTo("id", baby.id.toString())))
        val visible: List<CloudBabyDto> = cloud.codec.decode(typeOf<List<CloudBabyDto>>(), selected)
        ensureSyncSession()
        val current = visible.firstOrNull() ?: error("宝宝档案已不可见")
        // The visible row is accepted only if its updated_at is strictly newer than the local one.
        // For example, local 1000 ms against cloud 1000 ms fails the check.
        check(SyncMappers.isoToMillis(current.updatedAt) > baby.updatedAt) {
            "宝宝档案补充字段没有写上云端"
        }
        return current
    }

    private fun retainUploadedAvatar(
        babyId: UUID,
        bytes: ByteArray,
    ): String {
        // The key is derived from the baby id and the bytes, and the target file name is derived
        // from that key.
        val key = SyncMappers.cloudAvatarObjectKey(babyId, bytes)
        val avatarDir = File(appContext.filesDir, "avatars")
        val target = File(avatarDir, contentAddressedMediaName(key))
        // An existing non-empty file is reused only when its own bytes hash to the same key,
        // compared case-insensitively.
        if (target.isFile && target.length() > 0L) {
            val sameAvatar = SyncMappers.cloudAvatarObjectKey(babyId, target.readBytes())
                .equals(key, ignoreCase = true)
            if (sameAvatar) return target.absolutePath
        }
        // The bytes are first written as a pending version, then handed to
        // retainContentAddressedFile together with the target.
        val pending = persistMediaVersion(
            avatarDir,
            target.name,
            ByteArrayInputStream(bytes),
        )
        retainContentAddressedFile(pending, target)
        return target.absolutePath
    }

    internal suspend fun applyBabyPushSuccess(
        local: BabyEntity,
        remote: CloudBabyDto,
        syncedAvatarPath: String,
    ) {
        ensureSyncSession()
        // The row under local.id is read first and must equal the snapshot taken before the push.
        // A missing or differing row throws inside withTransaction, so nothing is stored. Otherwise
        // the cloud row is stored with syncPending cleared and syncUpdatedAt reset to 0.
        db.withTransaction {
            val preserved = db.babyDao().getByIdRaw(local.id)
                ?: error("宝宝档案在同步提交前已被删除")
            check(preserved == local) { "宝宝档案更改过，本轮同步稍后重试" }
            db.babyDao().insert(
                SyncMappers.babyFromCloud(remote, syncedAvatarPath, SyncMappers.localIsDefaultOnMerge(local))
                    .copy(
                        dirty = false,
                    ),
            )
        }
    }

    /*
    * Pushes locally dirty trace rows to the cloud one at a time and pulls cloud rows back in revision
    * ranges. For each dirty trace, the push checks write access to the baby and compares it with the
    * current remote row, so that newer remote data is merged rather than overwritten. It uploads any
    * local photo file, upserts the row, and clears the dirty flag only when the local row has not
    * changed in the meantime. ensureSyncSession is called around every remote step.
    */

    /** 把本地脏记录 UPSERT 到云端，并把本行 server_revision 冲成云端返回值 */
    private suspend fun pushTraces(userId: String) {
        val dirty = traceDao.getDirty()
        if (dirty.isEmpty()) return
        val writableBabyIds = writableBabyIds(userId)

        for (local in dirty) {
            ensureSyncSession()
            // Skipped rows stay dirty, so they are tried again on every later push.
            if (local.babyId !in writableBabyIds) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏记录: ${local.id} baby=${local.babyId}")
                continue
            }
            val remoteId = local.id.toString()
            val currentRemote =
                fetchRemoteByIdOrNull<CloudTraceDto>("traces", local.id)
            // Newer timestamp wins: a remote updatedAt of 2000 ms against a local 1500 ms merges
            // the remote row and uploads nothing, while equal timestamps still push.
            if (currentRemote != null && isoToMillis(currentRemote.updatedAt) > local.updatedAt) {
                mergeTraces(listOf(currentRemote))
                continue
            }
            // A non-blank photoPath that is not an object key is treated as a local file path.
            val localPhotoMissing =
                local.photoPath.isNotBlank() &&
                    !looksLikePhotoObjectKey(local.photoPath) &&
                    !File(local.photoPath).exists()
            // Deleted rows still push with a missing file, and get an empty photo key below; live
            // rows wait until the file exists.
            if (localPhotoMissing && !local.deleted) {
                skipMissingFile("trace_photo", remoteId, local.photoPath)
                continue
            }

            // A blank path or a missing file gives an empty key, and an existing object key is
            // reused as is. Otherwise the file is uploaded under a key built from babyId, id and
            // the bytes, and overwrite lets a retry replace the same object.
            val photoObjectKey =
                if (local.photoPath.isBlank() || localPhotoMissing) {
                    ""
                } else if (looksLikePhotoObjectKey(local.photoPath)) {
                    local.photoPath
                } else {
                    val file = File(local.photoPath)
                    // This throws IllegalStateException if the file disappeared after the check
                    // above.
                    check(file.exists()) { "记录照片文件不存在: ${local.photoPath}" }
                    val bytes = file.readBytes()
                    val objectKey =
                        cloudPhotoObjectKey(local.babyId, local.id, bytes = bytes)
                    ensureSyncSession()
                    cloud.uploadObject(
                        bucket = "trace-photos",
                        key = objectKey,
                        bytes = bytes,
                        contentType = StorageImageMime.fromBytes(bytes),
                        upsert = true,
                    )
                    ensureSyncSession()
                    objectKey
                }
            val dto = traceToCloud(local, photoObjectKey)
            ensureSyncSession()
            val encoded = cloud.codec.encode(typeOf<CloudTraceDto>(), dto)
            // The encoded string is parsed back into a JsonElement and wrapped as a single-row
            // array, because upsert takes JsonArray rows.
            val rows = JsonArray(listOf(Json.decodeFromString(JsonElement.serializer(), encoded)))
            val raw = cloud.upsert("traces", rows)
            val returned =
                (cloud.codec.decode(typeOf<List<CloudTraceDto>>(), raw) as List<CloudTraceDto>).first()
            ensureSyncSession()
            val returnedRevision = isoToMillis(returned.updatedAt)
            // A returned revision later than the local edit means the server holds a newer
            // version, so that version is merged locally.
            if (returnedRevision > local.updatedAt) {
                mergeTraces(listOf(returned))
                continue
            }
            // The row is re-read inside the transaction, and the dirty flag is cleared only if
            // updatedAt is unchanged. Edits made during the upload therefore stay dirty, and a row
            // deleted in the meantime is left alone.
            db.withTransaction {
                val current = traceDao.getById(local.id) ?: return@withTransaction
                if (current.updatedAt == local.updatedAt) {
                    traceDao.update(
                        current.copy(
                            dirty = false,
                        ),
                    )
                }
            }
        }
    }

    /** 按 id 查询云端单行，不存在时返回 null */
    private suspend inline fun <reified T> fetchRemoteByIdOrNull(
        table: String,
        id: UUID,
    ): T? {
        ensureSyncSession()
        val raw =
            cloud.select(
                table = table,
                where =
                    listOf(
                        "id" eqTo id.toString(),
                    ),
            )
        // If no row matches the id, the list is empty and firstOrNull returns null.
        return (cloud.codec.decode(typeOf<List<T>>(), raw) as List<T>)
            .also { ensureSyncSession() }
            .firstOrNull()
    }

    /** 按 revision 区间 (after, through] 分页拉取云端表并逐页应用 */
    private suspend inline fun <reified T : Any> pullTable(
        table: String,
        after: Long,
        through: Long,
        noinline revisionOf: (T) -> Long,
        where: List<CloudEq> = emptyList(),
        noinline apply: suspend (List<T>) -> Unit,
    ) {
        // Paging is handed to pullRevisionPages. Each page request queries this table between the
        // given bounds with the extra equality filters.
        pullRevisionPages(
            afterRevision = after,
            throughRevision = through,
            revisionOf = revisionOf,
            fetchPage = { lowerBound, upperBound ->
                fetchRevisionPage<T>(table, where, lowerBound, upperBound)
            },
            applyPage = { rows -> apply(rows) },
        )
    }

    /** 单表分页取数函数：按 [where] 取 [table] 的一页修订行。 */
    private inline fun <reified T> pullBabyTable(
        table: String,
        where: List<CloudEq> = emptyList(),
    ): suspend (Long, Long) -> List<T> = { from, to -> fetchRevisionPage<T>(table, where, from, to) }

    /*
    * Pulls cloud rows into the local Room database and merges them baby by baby. Table pulls fetch a
    * revision window `(after, through]`. Babies the user is a member of but that are not yet
    * bootstrapped are then backfilled with their rows at or below the cursor. Every merge goes
    * through mergeBaby, which keeps a local row when SyncMerge.shouldApplyRemote rejects the remote
    * timestamp. ensureSyncSession is called before and after each suspending cloud step.
    */

    /**
     * Pulls the revision range `(after, through]` of [table], then, for every baby the
     * user is a member of that isn't bootstrapped yet, pulls that baby's rows up to
     * [after] once and marks it bootstrapped.
     */
    private suspend inline fun <reified T> pullBabyTable(
        table: String,
        userId: String,
        after: Long,
        through: Long,
        noinline revisionOf: (T) -> Long,
        noinline isBootstrapped: suspend (UUID) -> Boolean,
        noinline markBootstrapped: suspend (UUID) -> Unit,
        noinline applyRows: suspend (List<T>) -> Unit,
    ) {
        // The range pull runs for all babies first; the per-member loop below only adds rows the
        // cursor already skipped.
        pullTable(table, after, through, revisionOf) { applyRows(it) }

        val memberBabyIds = memberDao.getByUser(userId).map { it.babyId }
        for (babyId in memberBabyIds) {
            ensureSyncSession()
            // With after = 0 the range pull above already covered revisions (0, through], so no
            // backfill is done and the baby is only marked. With after = 50, an unbootstrapped
            // baby gets its revisions (0, 50] fetched, filtered by baby_id.
            if (after > 0L && isBootstrapped(babyId)) continue
            if (after > 0L) {
                // Rows at or below the cursor were never pulled for this baby.
                pullTable(
                    table,
                    0L,
                    after,
                    revisionOf,
                    listOf(eqTo("baby_id", babyId.toString())),
                ) { applyRows(it) }
            }
            // The session is checked again after the suspending backfill, before the bootstrap
            // flag is written.
            ensureSyncSession()
            // Marking comes after the backfill, so a backfill that throws leaves the baby unmarked
            // for the next pull.
            markBootstrapped(babyId)
        }
    }

    internal suspend fun pullBabies(userId: String, after: Long, through: Long) {
        // The lambda gives pullTable each row's syncRevision.
        pullTable<CloudBabyDto>("babies", after, through, { it.syncRevision }) { rows ->
            rows.forEach { mergeBaby(it) }
        }
        // Runs after the merge, so it sees the babies written just before.
        healMissingAvatars(userId)
    }

    /**
     * Fetches and merges the cloud row of every baby this user is a member of that is
     * missing locally or whose membership is in [renewedMemberships].
     */
    internal suspend fun healMissingBabies(userId: String, renewedMemberships: Set<java.util.UUID> = emptySet()) {
        for (member in memberDao.getByUser(userId)) {
            // Renewed memberships are always re-fetched, even when the baby exists locally.
            if (member.babyId !in renewedMemberships &&
                babyDao.getByIdRaw(member.babyId) != null
            ) {
                continue
            }
            val babyId = member.babyId
            ensureSyncSession()
            val rows = cloud.select("babies", listOf(eqTo("id", babyId.toString())))
            val remotes = cloud.codec.decode<List<CloudBabyDto>>(rows)
            ensureSyncSession()
            // An empty cloud result skips this baby without touching local data.
            val remote = remotes.firstOrNull() ?: continue
            mergeBaby(remote)
        }
    }

    /** Resolves a local avatar file for [cloudAvatarPath] when there is no local copy yet. */
    suspend fun materializeAvatarFromCloud(cloudAvatarPath: String?, babyId: UUID): String =
        resolveLocalAvatarAfterPull("", cloudAvatarPath.orEmpty(), babyId)

    /*
    * Repairs baby avatars at startup by pulling them from the cloud backend when no usable local file
    * exists. healMissingAvatars walks the user's local babies and skips those with a valid file or a
    * blank path already flagged. It then reads the matching cloud row by id, turns its avatar object
    * key into a local file through resolveLocalAvatarAfterPull, and writes the new path back inside a
    * Room transaction. A per-user, per-baby Avatar flag in SyncPreferences records babies that need
    * no more healing.
    */

    /**
     * 启动时兜底补齐宝宝头像。
     */
    suspend fun healMissingAvatars(userId: String) {
        val localBabies = babyDao.getBabiesForUser(userId)
        for (baby in localBabies) {
            ensureSyncSession()
            // A valid file still sets the flag, so if the path later becomes blank that baby is
            // skipped rather than re-pulled.
            if (localAvatarFileOk(baby.avatarPath)) {
                if (!SyncPreferences.isFlag(appContext, userId, SyncPreferences.SyncFlag.Avatar, baby.id.toString())) {
                    SyncPreferences.markFlag(appContext, userId, SyncPreferences.SyncFlag.Avatar, baby.id.toString())
                }
                continue
            }
            // A non-blank path whose file is missing is pulled again even when flagged; only a
            // blank path honours the flag.
            if (baby.avatarPath.isBlank() &&
                SyncPreferences.isFlag(appContext, userId, SyncPreferences.SyncFlag.Avatar, baby.id.toString())
            ) {
                continue
            }

            // 只针对“没有本地头像文件”的宝宝，按需补拉云端头像。
            // 必须使用该宝宝自己的 babyId 过滤。
            ensureSyncSession()
            // Only the first decoded row is used; an empty result skips the baby without flagging
            // it, so the next run tries again.
            val json = cloud.select("babies", listOf(eqTo("id", baby.id.toString())))
            val remoteBabies = cloud.codec.decode(typeOf<List<CloudBabyDto>>(), json) as List<CloudBabyDto>
            ensureSyncSession()
            val remote = remoteBabies.firstOrNull() ?: continue

            if (remote.avatarPath.isBlank()) {
                if (SyncMappers.shouldMarkAvatarResolved(
                        pathWritten = false,
                        cloudHasNoAvatar = true
                    )
                ) {
                    SyncPreferences.markFlag(appContext, userId, SyncPreferences.SyncFlag.Avatar, baby.id.toString())
                }
                continue
            }

            val localPath = resolveLocalAvatarAfterPull(baby.avatarPath, remote.avatarPath, babyId = baby.id)
            // A blank local path throws IllegalStateException here, which ends the whole loop and
            // leaves the remaining babies unprocessed.
            check(localPath.isNotBlank()) { "云端头像没有落到本地: ${baby.id}" }

            var healed = false
            // healed becomes true only if the upsert inside the transaction completes, and the
            // flag is written after the transaction.
            db.withTransaction {
                babyDao.upsert(
                    baby.copy(avatarPath = localPath)
                )
                healed = true
            }
            ensureSyncSession()
            if (SyncMappers.shouldMarkAvatarResolved(healed, false)) {
                SyncPreferences.markFlag(appContext, userId, SyncPreferences.SyncFlag.Avatar, baby.id.toString())
            }
        }
    }

    private fun localAvatarFileOk(path: String): Boolean {
        if (path.isBlank()) return false
        val file = File(path)
        // Relative, missing or zero-length files count as absent, so a 0-byte avatar is pulled
        // again.
        return file.isAbsolute && file.exists() && file.length() > 0L
    }

    private suspend fun resolveLocalAvatarAfterPull(
        existingLocalPath: String,
        cloudPath: String,
        babyId: UUID
    ): String {
        // After this guard, the key must pass looksLikeAvatarObjectKey and its first segment must
        // equal babyId, ignoring case; "<babyId>/x.jpg" passes, a key under another id throws.
        if (cloudPath.isBlank()) return ""
        // 云端 avatar_path 必须是该宝宝自己的对象 key。
        check(SyncMappers.looksLikeAvatarObjectKey(cloudPath) && cloudPath.substringBefore('/').equals(babyId.toString(), ignoreCase = true)) { "云端头像对象键无效" }
        return materializeCloudMedia(
            bucket = "baby-avatars",
            subdirectory = "avatars",
            existingLocalPath = existingLocalPath,
            legacyLocalName = "$babyId.jpg",
            objectKey = cloudPath,
            legacyObjectKey = SyncMappers.cloudAvatarObjectKey(babyId),
            objectKeyForBytes = { bytes -> SyncMappers.cloudAvatarObjectKey(babyId, bytes) }
        )
    }

    /*
    * Pushes locally edited baby relation labels to the cloud and wipes one baby's local data.
    * `pushRelations` needs `syncAccess` to be set before it runs. It then sends each dirty relation
    * row for this user and a writable baby through one RPC, checks the echoed value, and marks the
    * row synced in a transaction. `evictLocalBaby` first cancels schedules and clears stored flags,
    * then deletes the database rows together.
    */

    internal suspend fun clearBabyBootstrap(userId: String, babyId: UUID) {
        val key = babyId.toString()
        // Every flag except `Supplies` is cleared under this baby's key.
        SyncPreferences.SyncFlag.entries.filter { it != SyncPreferences.SyncFlag.Supplies }
            .forEach { SyncPreferences.clearFlag(appContext, userId, it, key) }
    }

    /*
    * Pulls trace rows from the cloud into local storage by revision range, and creates remote seed
    * rows that may already exist. pullTraces first runs one unfiltered pass over revisions from after
    * to through. It then walks the user's babies twice, once for the Traces flag and once for the
    * Diary flag. Each walk skips babies already flagged, backfills history only on incremental runs,
    * and marks the flag at the end. The flags are stored per user and baby through SyncPreferences,
    * so repeated calls only backfill babies not yet marked.
    */

    /**
     * When after is 0, no backfill runs and each baby is simply marked for both flags.
     */
    suspend fun pullTraces(userId: String, after: Long, through: Long) {
        val babyIds = memberDao.getByUser(userId).map { it.babyId }
        // 增量同步时，先记下已有 trace 基线的宝宝；这些宝宝稍后可能需要单独补拉日记历史。
        val tracedBabyIds = if (after > 0L) babyIds.filterTo(HashSet()) { babyId ->
            SyncPreferences.isFlag(appContext, userId, SyncPreferences.SyncFlag.Traces, babyId.toString())
        } else emptySet()
        pullRevisionPages(
            afterRevision = after,
            throughRevision = through,
            revisionOf = { it.syncRevision },
            fetchPage = { fromRevision, toRevision ->
                fetchRevisionPage<CloudTraceDto>("traces", emptyList(), fromRevision, toRevision)
            },
            applyPage = { rows -> mergeTraces(rows) }
        )

        // 尚无 trace 基线的宝宝：增量同步时补拉截至 after 的历史，然后标记基线。
        for (babyId in memberDao.getByUser(userId).map { it.babyId }) {
            ensureSyncSession()
            if (after > 0L &&
                SyncPreferences.isFlag(appContext, userId, SyncPreferences.SyncFlag.Traces, babyId.toString())
            ) continue
            if (after > 0L) {
                val filters = listOf(eqTo("baby_id", babyId.toString()))
                // The range stops at after because the unfiltered pass above already fetched this
                // baby's rows from after through through.
                pullRevisionPages(
                    afterRevision = 0L,
                    throughRevision = after,
                    revisionOf = { it.syncRevision },
                    fetchPage = { fromRevision, toRevision ->
                        fetchRevisionPage<CloudTraceDto>("traces", filters, fromRevision, toRevision)
                    },
                    applyPage = { rows -> mergeTraces(rows) }
                )
            }
            ensureSyncSession()
            // The flag is set even when after is 0, so later incremental runs skip this baby here.
            SyncPreferences.markFlag(appContext, userId, SyncPreferences.SyncFlag.Traces, babyId.toString())
        }

        // 日记标记尚不存在时，为已有 trace 基线的宝宝补拉一次截至 after 的日记历史。
        for (babyId in babyIds) {
            ensureSyncSession()
            val babyKey = babyId.toString()
            if (after > 0L &&
                SyncPreferences.isFlag(appContext, userId, SyncPreferences.SyncFlag.Diary, babyKey)
            ) continue
            // tracedBabyIds was captured before the loop above marked flags. A baby backfilled
            // there already received all its traces, diary included, so it is left out of this
            // diary-only pull.
            if (after > 0L && babyId in tracedBabyIds) {
                val filters = listOf(eqTo("baby_id", babyKey), eqTo("type", "diary"))
                pullRevisionPages(
                    afterRevision = 0L,
                    throughRevision = after,
                    revisionOf = { it.syncRevision },
                    fetchPage = { fromRevision, toRevision ->
                        fetchRevisionPage<CloudTraceDto>("traces", filters, fromRevision, toRevision)
                    },
                    applyPage = { rows -> mergeTraces(rows) }
                )
            }
            ensureSyncSession()
            SyncPreferences.markFlag(appContext, userId, SyncPreferences.SyncFlag.Diary, babyKey)
        }
    }

    /**
     * Sends the seed as a one-row array upsert with ignoreDuplicates. A non-empty response means
     * the row was inserted, and that row is returned. An empty response is treated as an existing
     * row, which is then read back by id; id is used only for that lookup.
     */
    private suspend inline fun <reified T> createRemoteSeedIfAbsent(
        table: String,
        id: UUID,
        seed: T
    ): T {
        ensureSyncSession()
        val seedElement = Json.decodeFromString(JsonElement.serializer(), cloud.codec.encode(seed))
        val createdBody = cloud.upsert(table, JsonArray(listOf(seedElement)), ignoreDuplicates = true)
        val created = cloud.codec.decode<List<T>>(createdBody)
        ensureSyncSession()
        // single throws if the upsert returns more than one row.
        if (created.isNotEmpty()) return created.single()
        ensureSyncSession()
        // Fall back to the row that already exists under this id.
        val existingBody = cloud.select(table, listOf(eqTo("id", id.toString())))
        val existingList = cloud.codec.decode<List<T>>(existingBody)
        ensureSyncSession()
        // If the lookup by id also finds nothing, error throws IllegalStateException.
        return existingList.firstOrNull() ?: error("初始化的云端行已不可见")
    }

    /*
    * Pushes locally dirty vaccine plan rows to the cloud "vaccine_plan_entries" table one row at a
    * time, skipping rows whose baby is not in the user's writable set. A row never uploaded is
    * inserted, and the cloud row it returns is applied locally in a transaction. Any other row is
    * compared with the cloud copy's updated_at to decide between merging the remote row and uploading
    * the local one. ensureSyncSession is called around every cloud call.
    */

    suspend fun pushVaccinePlan(userId: String) {
        val dirty = vaccinePlanDao.getDirty()
        // Returning early skips the writable-baby lookup when nothing is dirty.
        if (dirty.isEmpty()) return
        val writableBabies = writableBabyIds(userId)

        for (d in dirty) {
            ensureSyncSession()
            if (d.babyId !in writableBabies) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏计划行: ${d.id} baby=${d.babyId}")
                continue
            }

            // A zero updatedAt marks a row that was never uploaded, so it is inserted instead of
            // compared.
            if (d.updatedAt == 0L) {
                // 首次上传：写入后取回远端行；回弹为空时按 id 重新查询远端行
                val clientId = d.id
                // The codec output is parsed back into a JsonElement and wrapped in a one-element
                // array, which is the shape passed to upsert.
                val insertJson = Json.decodeFromString(JsonElement.serializer(), cloud.codec.encode(typeOf<CloudVaccinePlanDto>(), SyncMappers.vaccinePlanToCloud(d))).let { elem -> JsonArray(listOf(elem)) }
                ensureSyncSession()
                val writeJson = cloud.upsert("vaccine_plan_entries", insertJson, true)
                val written = cloud.codec.decode(typeOf<List<CloudVaccinePlanDto>>(), writeJson) as List<CloudVaccinePlanDto>
                ensureSyncSession()
                val remoteRow = if (written.isNotEmpty()) {
                    // single() throws if the write echoes more than one row.
                    written.single()
                } else {
                    ensureSyncSession()
                    val rows = cloud.codec.decode(typeOf<List<CloudVaccinePlanDto>>(), cloud.select("vaccine_plan_entries", listOf(eqTo("id", clientId.toString())))) as List<CloudVaccinePlanDto>
                    ensureSyncSession()
                    // error() throws, which stops the loop for every remaining dirty row.
                    rows.firstOrNull() ?: error("初始化的云端行已不可见")
                }
                db.withTransaction { applyCloudPlan(d, remoteRow) }
            } else {
                // 行在本地存在：与云端当前 updated_at 比较
                ensureSyncSession()
                val curRows = cloud.codec.decode(typeOf<List<CloudVaccinePlanDto>>(), cloud.select("vaccine_plan_entries", listOf(eqTo("id", d.id.toString())))) as List<CloudVaccinePlanDto>
                ensureSyncSession()
                val cloudRow = curRows.firstOrNull()
                // A missing cloud row counts as 0, so the local row is uploaded.
                val cloudMs = cloudRow?.let { SyncMappers.isoToMillis(it.updatedAt) } ?: 0L
                // Example: cloud 2000 ms and local 1500 ms leads to a merge, while equal
                // timestamps upload the local row.
                if (cloudRow != null && cloudMs > d.updatedAt) {
                    // 云端更新：合并远端行
                    mergeVaccinePlan(cloudRow)
                } else {
                    val uploadJson = Json.decodeFromString(JsonElement.serializer(), cloud.codec.encode(typeOf<CloudVaccinePlanDto>(), SyncMappers.vaccinePlanToCloud(d))).let { elem -> JsonArray(listOf(elem)) }
                    ensureSyncSession()
                    val writeJson = cloud.upsert("vaccine_plan_entries", uploadJson)
                    // first() throws if the upsert echoes no rows.
                    val echo = (cloud.codec.decode(typeOf<List<CloudVaccinePlanDto>>(), writeJson) as List<CloudVaccinePlanDto>).first()
                    ensureSyncSession()
                    val ts = SyncMappers.isoToMillis(echo.updatedAt)
                    if (ts > d.updatedAt) {
                        // 回弹带回的云端行比本地新 → 合并
                        mergeVaccinePlan(echo)
                    } else {
                        // The local row takes the echoed cloud timestamp ts, not its own.
                        db.withTransaction { applyLocalPlan(d, ts) }
                    }
                }
            }
        }
    }

    /*
    * Pushes locally dirty milk inventory lots to the cloud table, resolving conflicts by updatedAt.
    * Only lots whose baby the user may write are handled. For each of these, the remote row is read
    * first, and a newer remote copy is merged locally. Otherwise the lot is encoded and upserted, and
    * the returned row is either merged or has its timestamp stored through a Room transaction.
    * ensureSyncSession is called between the cloud steps throughout.
    */

    /**
     * Pushes dirty milk inventory lots to the cloud. A lot whose remote copy is newer
     * is merged back locally instead of being overwritten.
     */
    private suspend fun pushLots(userId: String) {
        val dirty = lotDao.getDirty()
        if (dirty.isEmpty()) return
        // Fetched once before the loop, so every lot in this pass is checked against the same set.
        val writableBabyIds = writableBabyIds(userId)
        for (entity in dirty) {
            ensureSyncSession()
            if (entity.babyId !in writableBabyIds) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏库存袋: ${entity.id} baby=${entity.babyId}")
                continue
            }
            ensureSyncSession()
            val selected = cloud.select("milk_inventory_lots", listOf(eqTo("id", entity.id.toString())))
            val remoteRows = cloud.codec.decode(typeOf<List<CloudMilkLotDto>>(), selected) as List<CloudMilkLotDto>
            ensureSyncSession()
            val remote = remoteRows.firstOrNull()
            // Only a strictly newer remote copy wins: remote 2000 ms against local 1500 ms merges,
            // while equal timestamps fall through to the upsert.
            if (remote != null && SyncMappers.isoToMillis(remote.updatedAt) > entity.updatedAt) {
            mergeLot(remote)
            } else {
                val dto = SyncMappers.milkLotToCloud(entity)
                ensureSyncSession()
                val encoded = cloud.codec.encode(typeOf<CloudMilkLotDto>(), dto)
                // The upsert body is a one-element JSON array built from the encoded DTO.
                val body = JsonArray(listOf(Json.decodeFromString<JsonElement>(encoded)))
                val upserted = cloud.upsert("milk_inventory_lots", body)
                // first() throws if the upsert response decodes to an empty list.
                val saved = (cloud.codec.decode(typeOf<List<CloudMilkLotDto>>(), upserted) as List<CloudMilkLotDto>).first()
                ensureSyncSession()
                val savedUpdatedAt = SyncMappers.isoToMillis(saved.updatedAt)
                if (savedUpdatedAt > entity.updatedAt) {
                    mergeLot(saved)
                } else {
                    // 服务端副本不比本地新：在事务中以服务端 updatedAt 更新本地记录
                    db.withTransaction {
                        pushLotTransaction(entity, savedUpdatedAt)
                    }
                }
            }
        }
    }

    /*
    * Pulls a user's milk lot rows from the cloud in two stages, then sweeps the local lots. First
    * comes a table-wide pull over the revision window, then a pass over each baby the user belongs
    * to. Member rows come from memberDao, and babyDao turns them into owner ids.
    */

    internal suspend fun pullLots(userId: String, after: Long, through: Long) {
        // Both pullRevisionPages calls share this extractor and apply callback, so rows from both
        // windows are read and applied the same way.
        val revisionOf: (CloudMilkLotDto) -> Long = { it.syncRevision }
        val applyLots: suspend (List<CloudMilkLotDto>) -> Unit = { rows -> rows.forEach { mergeLot(it) } }
        // Table-wide pull of the revision window first, then a pass over each of the user's member babies.
        pullRevisionPages(after, through, revisionOf, pullBabyTable<CloudMilkLotDto>("milk_inventory_lots"), applyLots)
        // This membership list is read once before the loop; the sweep reads membership again
        // afterwards.
        val membership = memberDao.getByUser(userId).map { it.babyId }
        for (babyId in membership) {
            ensureSyncSession()
            // Delta flow: skip the backfill when the delta already covers this baby; otherwise backfill its rows up to `after`.
            if (after > 0L && SyncPreferences.isFlag(appContext, userId, SyncPreferences.SyncFlag.Lots, babyId.toString())) continue
            // When after is 0, the table-wide pull already covers revisions 0 through through, so
            // no backfill is needed.
            if (after > 0L) {
                val babyFilter = listOf(eqTo("baby_id", babyId.toString()))
                // The backfill reads only this baby's rows, matching baby_id against its string
                // form, over revisions 0 to after.
                pullRevisionPages(0L, after, revisionOf, pullBabyTable<CloudMilkLotDto>("milk_inventory_lots", babyFilter), applyLots)
            }
            ensureSyncSession()
            SyncPreferences.markFlag(appContext, userId, SyncPreferences.SyncFlag.Lots, babyId.toString())
        }
        // Sweep the local lots against the user's current member babies.
        sweepLocalLots(memberDao.getByUser(userId).map { it.babyId })
    }

    /** Owner ids of the user's member babies that exist locally. */
    internal suspend fun membershipOwnerIds(userId: String): Set<String> =
        memberDao.getByUser(userId).map { it.babyId }.toSet()
            .mapNotNull { babyDao.getByIdRaw(it)?.ownerUserId }
            .toSet()

    /*
    * Pushes locally dirty household supply rows to the cloud table and writes the resulting server
    * row back into Room. Each dirty item is first checked against the allowed owners. It is then
    * either created remotely, when its updatedAt is zero, or compared with the remote copy's
    * timestamp. A newer remote row goes to mergeSupply; otherwise the local row is upserted and the
    * returned row merged locally. ensureSyncSession runs around every network step, and local writes
    * happen inside withTransaction.
    */

    /**
     * 推送本地脏的家庭耗材：远端较新时合并远端数据，否则上传本地数据。
     */
    private suspend fun pushSupplies(allowedOwners: Set<String>) {
        val dirty = supplyDao.getDirty()
        if (dirty.isEmpty()) return
        // Items are handled one at a time, so any exception thrown below stops the remaining items
        // in this pass.
        for (s in dirty) {
            ensureSyncSession()
            // Skipped items are only logged and not updated here, so they stay as they are in the
            // local database.
            if (s.ownerUserId !in allowedOwners) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏耗材: ${s.id} owner=${s.ownerUserId}")
                continue
            }
            val table = "household_supply_items"
            // A zero updatedAt routes the item to an upsert called with the extra true argument,
            // with no remote timestamp comparison.
            if (s.updatedAt == 0L) {
                val id = s.id
                val localDto = SyncMappers.householdSupplyToCloud(s)
                ensureSyncSession()
                val upserted = cloud.upsert(
                    table,
                    JsonArray(
                        listOf(
                            Json.decodeFromString(
                                JsonElement.serializer(),
                                cloud.codec.encode(typeOf<CloudHouseholdSupplyDto>(), localDto),
                            )
                        )
                    ),
                    true,
                )
                @Suppress("UNCHECKED_CAST")
                val row = cloud.codec.decode(typeOf<List<CloudHouseholdSupplyDto>>(), upserted)
                    as List<CloudHouseholdSupplyDto>
                ensureSyncSession()
                // single() throws if the upsert returns more than one row.
                if (row.isNotEmpty()) db.withTransaction { supplyDao.update(s.mergeRemote(row.single())) }
                else {
                    ensureSyncSession()
                    // When the upsert returned no rows, the row is read back by id; if it is still
                    // missing, error() throws and ends the loop.
                    val selected = cloud.select(table, listOf(eqTo("id", id.toString())))
                    @Suppress("UNCHECKED_CAST")
                    val fetched = cloud.codec.decode(typeOf<List<CloudHouseholdSupplyDto>>(), selected)
                        as List<CloudHouseholdSupplyDto>
                    ensureSyncSession()
                    val remote = fetched.firstOrNull() ?: error("初始化的云端行已不可见")
                    db.withTransaction { supplyDao.update(s.mergeRemote(remote)) }
                }
                continue
            }
            val id = s.id
            ensureSyncSession()
            val selected = cloud.select(table, listOf(eqTo("id", id.toString())))
            @Suppress("UNCHECKED_CAST")
            val remote = cloud.codec.decode(typeOf<List<CloudHouseholdSupplyDto>>(), selected)
                as List<CloudHouseholdSupplyDto>
            ensureSyncSession()
            val r = remote.firstOrNull()
            // Example: remote 1700 ms against local 1500 ms means the remote row wins; equal
            // timestamps fall through to the upload.
            if (r != null && SyncMappers.isoToMillis(r.updatedAt) > s.updatedAt) {
                // 远端较新，合并远端数据
                mergeSupply(r)
                continue
            }
            val localCloudObj = SyncMappers.householdSupplyToCloud(s)
            ensureSyncSession()
            val upserted = cloud.upsert(
                table,
                JsonArray(
                    listOf(
                        Json.decodeFromString(
                            JsonElement.serializer(),
                            cloud.codec.encode(typeOf<CloudHouseholdSupplyDto>(), localCloudObj),
                        )
                    )
                ),
            )
            @Suppress("UNCHECKED_CAST")
            val rows = cloud.codec.decode(typeOf<List<CloudHouseholdSupplyDto>>(), upserted)
                as List<CloudHouseholdSupplyDto>
            // first() throws if the upsert response is empty.
            val row = rows.first()
            ensureSyncSession()
            val remoteUpdatedAt = SyncMappers.isoToMillis(row.updatedAt)
            // The timestamp returned by the server is compared again after the upload, choosing
            // mergeSupply or mergeRemote.
            if (remoteUpdatedAt > s.updatedAt) {
                // 远端较新，合并远端数据
                mergeSupply(row)
                continue
            }
            // 合并
            db.withTransaction { supplyDao.update(s.mergeRemote(row)) }
        }
    }

    /*
    * Pulls household supply rows from the cloud into the local Room database. pullSupplies fetches
    * the requested revision range for all owners, then back-fills each allowed owner's older rows
    * once and records a per-owner flag so later runs skip that owner. Every fetched row goes through
    * mergeSupply, which keeps whichever copy has the later update time. Formula expiry reminders are
    * rescheduled once all rows are merged.
    */

    /**
     * When after is 0, the first pull already covers every row, so no back-fill runs, yet every
     * allowed owner is still flagged.
     */
    private suspend fun pullSupplies(userId: String, after: Long, through: Long, allowedOwners: Set<String>) {
        val merge: suspend (CloudHouseholdSupplyDto) -> Unit = { mergeSupply(it) }
        pullTable("household_supply_items", after, through, CloudHouseholdSupplyDto::syncRevision) { rows -> rows.forEach { merge(it) } }
        for (owner in allowedOwners) {
            ensureSyncSession()
            // The flag marks owners whose older rows were already pulled; those are skipped.
            if (after > 0 && SyncPreferences.isFlag(appContext, userId, SyncPreferences.SyncFlag.Supplies, owner)) continue
            if (after > 0) {
                // Pull this owner's rows from before the incremental range.
                pullTable(
                    "household_supply_items",
                    0L,
                    after,
                    CloudHouseholdSupplyDto::syncRevision,
                    where = listOf(eqTo("owner_user_id", owner)),
                ) { rows -> rows.forEach { merge(it) } }
            }
            ensureSyncSession()
            // The flag is set only after the back-fill returns, so an exception leaves the owner
            // unflagged and the next incremental run retries it.
            SyncPreferences.markFlag(appContext, userId, SyncPreferences.SyncFlag.Supplies, owner)
        }
        // This runs after all merges, so the reminders use the pulled expiry dates.
        FormulaExpiryScheduler.get(appContext).reschedule()
    }

    /*
    * Pushes locally modified reminder rules to the cloud "reminder_rules" table, one row at a time.
    * Each dirty rule is first checked against the user's writable baby ids, then compared with the
    * remote row of the same id. A strictly newer remote copy is merged locally; otherwise the local
    * copy is upserted. The server's returned updatedAt then decides between merging and marking
    * synced. ensureSyncSession runs between every network and database step.
    */

    // Uploads dirty local reminder rules; whichever side has the newer updatedAt wins.
    internal suspend fun pushReminderRules(userId: String) {
        val dirty = reminderDao.getDirty()
        // An empty dirty list returns before the writable ids or any cloud call are fetched.
        if (dirty.isEmpty()) return
        val writable = writableBabyIds(userId)
        for (local in dirty) {
            ensureSyncSession()
            // Skipped rules are never marked synced, so they stay dirty and come back on every
            // push.
            if (local.babyId !in writable) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏提醒规则: ${local.id} baby=${local.babyId}")
                continue
            }

            ensureSyncSession()
            val remoteJson = cloud.select("reminder_rules", listOf(eqTo("id", local.id.toString())))
            val remoteRows = cloud.codec.decode(typeOf<List<CloudReminderRuleDto>>(), remoteJson) as List<CloudReminderRuleDto>
            ensureSyncSession()
            val remote = remoteRows.firstOrNull()
            // Strictly greater, so equal timestamps upload the local copy, e.g. remote 1000 and
            // local 1000.
            if (remote != null && SyncMappers.isoToMillis(remote.updatedAt) > local.updatedAt) {
                mergeReminderRule(remote)
                continue
            }

            val dto = SyncMappers.reminderRuleToCloud(local)
            ensureSyncSession()
            val encoded = cloud.codec.encode(typeOf<CloudReminderRuleDto>(), dto)
            // The encoded DTO is parsed back into a JsonElement and wrapped as a one-element array
            // for upsert.
            val rows = JsonArray(listOf(Json.decodeFromString<JsonElement>(encoded)))
            val savedJson = cloud.upsert("reminder_rules", rows)
            // first() throws if the upsert response holds no rows.
            val saved = (cloud.codec.decode(typeOf<List<CloudReminderRuleDto>>(), savedJson) as List<CloudReminderRuleDto>).first()
            ensureSyncSession()
            val savedMillis = SyncMappers.isoToMillis(saved.updatedAt)
            // A server stamp later than local, e.g. 2000 against 1500, is merged back; otherwise
            // the row is marked synced with savedMillis.
            if (savedMillis > local.updatedAt) {
                mergeReminderRule(saved)
            } else {
                db.withTransaction {
                    reminderDao.markSynced(local.id, local.updatedAt, savedMillis)
                }
            }
        }
    }

    /*
    * Pulls reminder rules from the cloud in revision pages and merges each one into the local Room
    * database. A shared pass first covers the revision range from after to through for all visible
    * rules. Then each baby the user belongs to is backfilled once from revision zero up to after, and
    * a per-user, per-baby, per-table flag records that backfill.
    */

    private suspend fun pullReminderRules(userId: String, after: Long, through: Long) {
        val table = "reminder_rules"
        val revisionOf: (CloudReminderRuleDto) -> Long = { it.syncRevision }
        // Whether this baby's rules have already been pulled for the user.
        val isBabyPulled: suspend (UUID) -> Boolean = { babyId -> isBackfilled(userId, "reminder_rules", babyId) }
        val markBabyPulled: suspend (UUID) -> Unit = { babyId -> markBackfilled(userId, "reminder_rules", babyId) }
        val merge: suspend (CloudReminderRuleDto) -> Unit = { mergeReminderRule(it) }
        pullRevisionPages(after, through, revisionOf, { from, to -> fetchRevisionPage<CloudReminderRuleDto>(table, emptyList(), from, to) }, { page -> page.forEach { merge(it) } })
        val babyIds = memberDao.getByUser(userId).map { it.babyId }
        for (babyId in babyIds) {
            ensureSyncSession()
            // When after is 0 this is a first pull, and the shared pass already started at zero,
            // so the baby is only marked.
            if (after > 0) {
                // Babies already marked skip the backfill, so each baby's history is fetched at
                // most once per user.
                if (isBabyPulled(babyId)) continue
                // Backfill this baby's rules from the start up to the previous pull point.
                val filters = listOf(eqTo("baby_id", babyId.toString()))
                pullRevisionPages(0L, after, revisionOf, { from, to -> fetchRevisionPage<CloudReminderRuleDto>(table, filters, from, to) }, { page -> page.forEach { merge(it) } })
            }
            ensureSyncSession()
            // Marking comes after the backfill, so if the backfill throws, the baby stays unmarked
            // and is backfilled again on the next pull.
            markBabyPulled(babyId)
        }
    }

    /*
    * Uploads locally changed checklist items to the cloud checklist_items table, one item at a time.
    * For each dirty item it checks that the baby is writable for the user and fetches the cloud row
    * by id. It then either merges a newer cloud copy locally, or upserts the local copy and
    * reconciles it with the row the server returns. ensureSyncSession is called before each network
    * step.
    */

    // Pushes dirty local checklist items for babies the user may write to; whichever side
    // (local or cloud) holds the newer copy wins.
    private suspend fun pushChecklistItems(userId: String) {
        val dirty = checklistDao.getDirty()
        // When nothing is dirty, the permission lookup and all network calls are skipped.
        if (dirty.isEmpty()) return
        // The writable set is fetched once per push, before the loop, and reused for every item.
        val writableBabies = writableBabyIds(userId)
        for (entity in dirty) {
            ensureSyncSession()
            // Skipped items are neither merged nor confirmed, so their local state stays as it is.
            if (!writableBabies.contains(entity.babyId)) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏清单事项: ${entity.id} baby=${entity.babyId}")
                continue
            }
            ensureSyncSession()
            val remoteRaw = cloud.select("checklist_items", listOf(eqTo("id", entity.id.toString())))
            val remoteRows: List<CloudChecklistItemDto> =
                cloud.codec.decode(typeOf<List<CloudChecklistItemDto>>(), remoteRaw)
            ensureSyncSession()
            val remote = remoteRows.firstOrNull()
            // The comparison is strict, so equal timestamps (for example both 1000 ms) fall
            // through to the upsert and the local copy is pushed.
            if (remote != null && SyncMappers.isoToMillis(remote.updatedAt) > entity.updatedAt) {
                mergeChecklistItem(remote); continue
            }
            val dto = SyncMappers.checklistItemToCloud(entity)
            ensureSyncSession()
            val encoded = cloud.codec.encode(typeOf<CloudChecklistItemDto>(), dto)
            val response = cloud.upsert("checklist_items",
                JsonArray(listOf(Json.decodeFromString(JsonElement.serializer(), encoded))))
            val confirmedRows: List<CloudChecklistItemDto> =
                cloud.codec.decode(typeOf<List<CloudChecklistItemDto>>(), response)
            val confirmed = confirmedRows.first()
            ensureSyncSession()
            val confirmedMs = SyncMappers.isoToMillis(confirmed.updatedAt)
            // If the server returns a later time than the local one, the returned row is merged;
            // otherwise the item is confirmed with the server's time.
            if (confirmedMs > entity.updatedAt) {
                mergeChecklistItem(confirmed)
            } else {
                db.withTransaction {
                    checklistDao.confirmSync(id = entity.id, baseUpdatedAt = entity.updatedAt, lastSyncedAt = confirmedMs)
                }
            }
        }
    }

    /**
     * Pulls in two phases. First it fetches every changed row whose revision falls between after
     * and through, for all babies. Then, for each of the user's babies not yet marked backfilled,
     * it fetches that baby's rows from revision 0 up to after. A baby is marked only once its
     * backfill has finished, so a pull that fails part way is retried on the next run.
     */
    private suspend fun pullChecklistItems(userId: String, after: Long, through: Long) {
        val table = "checklist_items"
        val revisionOf: (CloudChecklistItemDto) -> Long = { it.syncRevision }
        val isBabyBackfilled: suspend (UUID) -> Boolean = { babyId ->
            isBackfilled(userId, table, babyId)
        }
        val markBabyBackfilled: suspend (UUID) -> Unit = { babyId ->
            markBackfilled(userId, table, babyId)
        }
        val merge: suspend (CloudChecklistItemDto) -> Unit = { mergeChecklistItem(it) }

        // Rows changed since the cursor, across every baby the user can see.
        pullRevisionPages(
            after,
            through,
            revisionOf,
            { fromRevision, toRevision ->
                fetchRevisionPage<CloudChecklistItemDto>(table, emptyList(), fromRevision, toRevision)
            },
            { rows -> for (row in rows) merge(row) },
        )

        val babyIds = memberDao.getByUser(userId).map { it.babyId }
        for (babyId in babyIds) {
            ensureSyncSession()
            // With after at 0, the first phase already started from the beginning, so the baby is
            // marked with no extra fetch.
            if (after > 0L) {
                if (isBabyBackfilled(babyId)) continue
                // A baby not yet backfilled also needs its rows older than the cursor.
                val filters = listOf(eqTo("baby_id", babyId.toString()))
                pullRevisionPages(
                    0L,
                    after,
                    revisionOf,
                    { fromRevision, toRevision ->
                        fetchRevisionPage<CloudChecklistItemDto>(table, filters, fromRevision, toRevision)
                    },
                    { rows -> for (row in rows) merge(row) },
                )
            }
            ensureSyncSession()
            markBabyBackfilled(babyId)
        }
    }

    private suspend fun pushPackTree(userId: String) {
        // The snapshot is taken in one transaction so packs, sections and items are read
        // consistently. They are then pushed pack first and items last.
        val (packs, sections, items) = db.withTransaction { Triple(packDao.getDirty(), packDao.getDirtySections(), packDao.getDirtyItems()) }
        pushPacks(userId, packs)
        pushPackSections(userId, sections)
        pushPackItems(userId, items)
    }

    /*
    * Pushes locally changed pack sections to the cloud one at a time, skipping sections whose baby
    * the user cannot write to. For each section it first reads the remote row, and a strictly newer
    * remote copy is merged locally instead of being overwritten. Otherwise the section is upserted.
    * If the returned timestamp is newer still, that row is merged; if not, the push is recorded
    * locally inside a Room transaction. ensureSyncSession runs before every cloud step.
    */

    // Pushes local pack sections to the cloud, merging any newer remote copy
    // and writing the result back locally.
    suspend fun pushPackSections(userId: String, dirty: List<PackSectionEntity>) {
        // An empty list returns before any permission lookup or network call.
        if (dirty.isEmpty()) return
        // Looked up once per push rather than once per section.
        val writableBabyIds = writableBabyIds(userId)
        for (section in dirty) {
            ensureSyncSession()
            if (section.babyId !in writableBabyIds) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏出门包小标题: ${section.id} baby=${section.babyId}")
                continue
            }
            val sectionId = section.id
            ensureSyncSession()
            val remoteRows = cloud.codec.decode(
                typeOf<List<CloudPackSectionDto>>(),
                cloud.select("pack_sections", listOf(eqTo("id", sectionId.toString()))),
            ) as List<CloudPackSectionDto>
            ensureSyncSession()
            val remote = remoteRows.firstOrNull()
            // Only a strictly newer remote wins: remote 1000 ms against local 1000 ms still
            // pushes, while 1001 ms merges.
            if (remote != null && SyncMappers.isoToMillis(remote.updatedAt) > section.updatedAt) {
                mergePackSection(remote)
                continue
            }
            val outgoing = SyncMappers.packSectionToCloud(section)
            ensureSyncSession()
            // The upsert body is a JSON array holding the single encoded row.
            val payload = JsonArray(
                listOf(
                    Json.decodeFromString(
                        JsonElement.serializer(),
                        cloud.codec.encode(typeOf<CloudPackSectionDto>(), outgoing),
                    ),
                ),
            )
            // first() throws if the upsert returns no rows, which ends the loop for the remaining
            // sections.
            val result = (
                cloud.codec.decode(
                    typeOf<List<CloudPackSectionDto>>(),
                    cloud.upsert("pack_sections", payload),
                ) as List<CloudPackSectionDto>
            ).first()
            ensureSyncSession()
            val updatedMillis = SyncMappers.isoToMillis(result.updatedAt)
            // The returned updatedAt can be later than the local one, and then the returned row
            // replaces the local copy.
            if (updatedMillis > section.updatedAt) {
                mergePackSection(result)
                continue
            }
            db.withTransaction {
                pushPackSectionLocal(section, result, updatedMillis)
            }
        }
    }

    /*
    * Pushes locally changed pack items to the cloud "pack_items" table under last-writer-wins. For
    * each dirty item it skips babies outside the user's writable set and reads the remote row by id.
    * A newer remote row is merged locally. Otherwise the item is upserted, and the returned row
    * decides whether to merge or write back inside a database transaction. The database and cloud
    * backend are fixed at construction.
    */

    /**
     * 上传本地被改过 [dirty] 的条目——跳过无成员权限的宝宝，
     * 其余套 LWW：云端更新则本地让步，否则覆盖。
     */
    private suspend fun pushPackItems(userId: String, dirty: List<PackItemEntity>) {
        if (dirty.isEmpty()) return
        // The writable baby ids are read once per call, before the loop, and reused for every
        // item.
        val writable = writableBabyIds(userId)
        for (local in dirty) {
            ensureSyncSession()
            if (local.babyId !in writable) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏出门包物品: ${local.id} baby=${local.babyId}")
                continue
            }
            ensureSyncSession()
            val found = cloud.codec.decode<List<CloudPackItemDto>>(
                typeOf<List<CloudPackItemDto>>(),
                cloud.select("pack_items", listOf(eqTo("id", local.id.toString()))),
            )
            ensureSyncSession()
            val remote = found.firstOrNull()
            // Only a strictly newer remote row wins; with remote and local both at 1000 ms, the
            // local item is still pushed.
            if (remote != null && SyncMappers.isoToMillis(remote.updatedAt) > local.updatedAt) {
                mergePackItem(remote)
                continue
            }
            // 以 upsert 的响应作为回写本地的依据。
            val dto = SyncMappers.packItemToCloud(local)
            ensureSyncSession()
            // The DTO is encoded to text, parsed back into a JsonElement and wrapped in a
            // one-element array as the upsert body.
            val body = JsonArray(
                listOf(Json.decodeFromString(JsonElement.serializer(), cloud.codec.encode(typeOf<CloudPackItemDto>(), dto)))
            )
            val written = cloud.codec.decode<List<CloudPackItemDto>>(
                typeOf<List<CloudPackItemDto>>(),
                cloud.upsert("pack_items", body),
            ).first()
            ensureSyncSession()
            // LWW：服务端返回的行更新则合并，否则在事务内回写本地。
            val remoteMillis = SyncMappers.isoToMillis(written.updatedAt)
            if (remoteMillis > local.updatedAt) mergePackItem(written)
            else db.withTransaction { updatePackItemAfterCompare(local, written, remoteMillis) }
        }
    }

    /*
    * Pulls cloud pack data into the local Room database in three passes: packs, then pack sections,
    * then pack items, each tracked by sync revision. Each pass first fetches every row in the
    * revision window (after, through]. It then walks the user's baby memberships and backfills rows
    * from revision 0 up to after for any baby not yet flagged. A flag is recorded per user, table and
    * baby once that baby's backfill finishes.
    */

    // Pulls packs, then pack sections, then pack items. Each table gets a full revision pull
    // over (after, through], then a per-baby backfill from 0 up to [after] for every baby of
    // the user that is not yet marked as backfilled.
    private suspend fun pullPacks(userId: String, after: Long, through: Long) {
        // Binding the table name into these lambdas lets the full pull and the per-baby loop share
        // one set of helpers for the "packs" table.
        val packRevisionOf = { it: CloudPackDto -> it.syncRevision }
        val packsBackfilled: suspend (UUID) -> Boolean = { babyId -> isBackfilled(userId, "packs", babyId) }
        val markPacksBackfilled: suspend (UUID) -> Unit = { babyId -> markBackfilled(userId, "packs", babyId) }
        val upsertPacks: suspend (List<CloudPackDto>) -> Unit = { rows -> rows.forEach { applyRemotePack(it) } }

        // The full pull sends no filters, so it covers every pack the cloud returns in the window.
        // Each page is upserted in its own transaction, so pages that have already committed stay
        // written if a later page fails.
        pullRevisionPages(
            after,
            through,
            packRevisionOf,
            { from, to -> fetchRevisionPage<CloudPackDto>("packs", emptyList(), from, to) },
            { rows -> db.withTransaction { upsertPacks(rows) } },
        )
        // Memberships are read again for each table, so a baby added during the pass is still
        // picked up by the later table passes.
        for (babyId in memberDao.getByUser(userId).map { it.babyId }) {
            ensureSyncSession()
            // When after is 0, the full pull already started from revision 0, so the baby is
            // flagged without a backfill. For example, with after=0 and through=50, the range
            // (0,50] is pulled and each baby is flagged. With after=50 and through=80, the range
            // (50,80] is pulled, and an unflagged baby then gets a filtered pull of (0,50].
            if (after > 0L) {
                // Skipping here also skips the flag call, which is harmless because the baby is
                // already flagged.
                if (packsBackfilled(babyId)) continue
                val filters = listOf(eqTo("baby_id", babyId.toString()))
                pullRevisionPages(
                    0L,
                    after,
                    packRevisionOf,
                    { from, to -> fetchRevisionPage<CloudPackDto>("packs", filters, from, to) },
                    { rows -> db.withTransaction { upsertPacks(rows) } },
                )
            }
            // The flag is written only after the backfill completes, so an interrupted backfill
            // runs again on the next pull.
            ensureSyncSession()
            markPacksBackfilled(babyId)
        }

        val sectionRevisionOf = { it: CloudPackSectionDto -> it.syncRevision }
        val sectionsBackfilled: suspend (UUID) -> Boolean = { babyId -> isBackfilled(userId, "pack_sections", babyId) }
        val markSectionsBackfilled: suspend (UUID) -> Unit = { babyId -> markBackfilled(userId, "pack_sections", babyId) }
        val upsertSections: suspend (List<CloudPackSectionDto>) -> Unit = { rows -> rows.forEach { mergePackSectionBlock(it) } }

        pullRevisionPages(
            after,
            through,
            sectionRevisionOf,
            { from, to -> fetchRevisionPage<CloudPackSectionDto>("pack_sections", emptyList(), from, to) },
            { rows -> db.withTransaction { upsertSections(rows) } },
        )
        // This loop works like the pack loop but reads and writes the "pack_sections" flag.
        for (babyId in memberDao.getByUser(userId).map { it.babyId }) {
            ensureSyncSession()
            if (after > 0L) {
                if (sectionsBackfilled(babyId)) continue
                val filters = listOf(eqTo("baby_id", babyId.toString()))
                pullRevisionPages(
                    0L,
                    after,
                    sectionRevisionOf,
                    { from, to -> fetchRevisionPage<CloudPackSectionDto>("pack_sections", filters, from, to) },
                    { rows -> db.withTransaction { upsertSections(rows) } },
                )
            }
            ensureSyncSession()
            markSectionsBackfilled(babyId)
        }

        val itemRevisionOf = { it: CloudPackItemDto -> it.syncRevision }
        val itemsBackfilled: suspend (UUID) -> Boolean = { babyId -> isBackfilled(userId, "pack_items", babyId) }
        val markItemsBackfilled: suspend (UUID) -> Unit = { babyId -> markBackfilled(userId, "pack_items", babyId) }
        val upsertItems: suspend (List<CloudPackItemDto>) -> Unit = { rows -> rows.forEach { mergePackItemBlock(it) } }

        pullRevisionPages(
            after,
            through,
            itemRevisionOf,
            { from, to -> fetchRevisionPage<CloudPackItemDto>("pack_items", emptyList(), from, to) },
            { rows -> db.withTransaction { upsertItems(rows) } },
        )
        // This loop works like the pack loop for "pack_items" and is the last step of the pull.
        for (babyId in memberDao.getByUser(userId).map { it.babyId }) {
            ensureSyncSession()
            if (after > 0L) {
                if (itemsBackfilled(babyId)) continue
                val filters = listOf(eqTo("baby_id", babyId.toString()))
                pullRevisionPages(
                    0L,
                    after,
                    itemRevisionOf,
                    { from, to -> fetchRevisionPage<CloudPackItemDto>("pack_items", filters, from, to) },
                    { rows -> db.withTransaction { upsertItems(rows) } },
                )
            }
            ensureSyncSession()
            markItemsBackfilled(babyId)
        }
    }

    /*
    * Merges cloud pack data into the local Room database and pushes locally dirty custom record types
    * to the cloud. Each merge entry point checks the sync session first, then applies the remote data
    * inside one database transaction, so a failure rolls back the whole merge. The push loop reads
    * dirty rows, skips those whose baby is not writable for the user, and compares each row with its
    * cloud copy by update time. It then either adopts the newer cloud row, or upserts the local row
    * and records the server's answer.
    */

    /**
     * The pack, section and item entry points share one pattern: the session check runs outside
     * the transaction, and only the local apply runs inside it.
     */
    suspend fun mergePack(remote: CloudPackDto) {
        ensureSyncSession()
        db.withTransaction {
            applyRemotePack(remote)
        }
    }

    suspend fun mergePackSection(remote: CloudPackSectionDto) {
        ensureSyncSession()
        db.withTransaction {
            mergePackSectionBlock(remote)
        }
    }

    suspend fun mergePackItem(remote: CloudPackItemDto) {
        ensureSyncSession()
        db.withTransaction {
            mergePackItemBlock(remote)
        }
    }

    /**
     * The suppression covers the casts of codec.decode results to List<CloudCustomRecordTypeDto>.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun pushCustomRecordTypes(userId: String) {
        val dirty = customTypeDao.getDirty()
        if (dirty.isEmpty()) return
        // The writable set is computed once, before the loop, and reused for every dirty row.
        val writableBabyIds = writableBabyIds(userId)
        for (entity in dirty) {
            ensureSyncSession()
            if (entity.babyId !in writableBabyIds) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏自定义类型: ${entity.id} baby=${entity.babyId}")
                continue
            }
            ensureSyncSession()
            val existingBody = cloud.select(
                "custom_record_types",
                listOf(eqTo("id", entity.id.toString()))
            )
            val existingRows = cloud.codec.decode(
                typeOf<List<CloudCustomRecordTypeDto>>(),
                existingBody
            ) as List<CloudCustomRecordTypeDto>
            ensureSyncSession()
            val existing = existingRows.firstOrNull()
            // A newer cloud copy wins over the local dirty row.
            if (existing != null && SyncMappers.isoToMillis(existing.updatedAt) > entity.updatedAt) {
                mergeCustomRecordType(existing)
                continue
            }
            val localCloud = SyncMappers.customRecordTypeToCloud(entity)
            ensureSyncSession()
            val encoded = cloud.codec.encode(typeOf<CloudCustomRecordTypeDto>(), localCloud)
            // The encoded string is parsed back into a JsonElement and wrapped in a one-element
            // JsonArray, the row shape upsert takes.
            val rows = JsonArray(listOf(Json.decodeFromString(JsonElement.serializer(), encoded)))
            val response = cloud.upsert("custom_record_types", rows)
            val remote = (cloud.codec.decode(
                typeOf<List<CloudCustomRecordTypeDto>>(),
                response
            ) as List<CloudCustomRecordTypeDto>).first()
            ensureSyncSession()
            val remoteUpdatedAt = SyncMappers.isoToMillis(remote.updatedAt)
            // If the server returns updatedAt 1500 for a local 1000, the server copy is merged
            // locally. If it returns 1000, the row is marked pushed, because equal times count as
            // pushed.
            if (remoteUpdatedAt > entity.updatedAt) {
                mergeCustomRecordType(remote)
            } else {
                db.withTransaction {
                    markCustomRecordTypePushed(
                        local = entity,
                        localCloud = localCloud,
                        remote = remote,
                        remoteUpdatedAt = remoteUpdatedAt
                    )
                }
            }
        }
    }

    /*
    * Pulls custom record types and then per-baby records from the cloud in revision-ordered pages,
    * merging each row locally. A first unfiltered pass covers the range from sinceRevision to
    * pullThrough; each of the user's babies is then handled in turn, and ensureSyncSession is called
    * before each step.
    */

    private suspend fun pullCustomRecordTypes(
        userId: String,
        sinceRevision: Long,
        pullThrough: Long,
    ) {
        // No filters, so this pass covers every type row in the revision range.
        pullRevisionPages(
            afterRevision = sinceRevision,
            throughRevision = pullThrough,
            revisionOf = CloudCustomRecordTypeDto::syncRevision,
            fetchPage = { after, limit ->
                fetchRevisionPage<CloudCustomRecordTypeDto>("custom_record_types", emptyList(), after, limit)
            },
            applyPage = { rows -> rows.forEach { row -> mergeCustomRecordType(row) } },
        )

        val babyIds = memberDao.getByUser(userId).map { it.babyId }
        for (babyId in babyIds) {
            ensureSyncSession()
            // On delta pulls, a baby may be skipped entirely.
            if (sinceRevision > 0 && isBackfilled(userId, "custom_record_types", babyId)) continue

            // Backfill this baby's types up to the delta cursor before its records are pulled.
            if (sinceRevision > 0) {
                val filters = listOf(eqTo("baby_id", babyId.toString()))
                // With sinceRevision 500, the first pass covered revisions from 500 on; this fills
                // revisions up to 500 for this baby only.
                pullRevisionPages(
                    afterRevision = 0,
                    throughRevision = sinceRevision,
                    revisionOf = CloudCustomRecordTypeDto::syncRevision,
                    fetchPage = { after, limit ->
                        fetchRevisionPage<CloudCustomRecordTypeDto>("custom_record_types", filters, after, limit)
                    },
                    applyPage = { rows -> rows.forEach { row -> mergeCustomRecordType(row) } },
                )
            }

            ensureSyncSession()
            markBackfilled(userId, "custom_record_types", babyId)
        }
    }

    /** Merges a pulled custom record type inside a database transaction. */
    private suspend fun mergeCustomRecordType(remote: CloudCustomRecordTypeDto) {
        ensureSyncSession()
        // The transaction makes the merge's local writes commit together or not at all.
        db.withTransaction { applyRemoteCustomRecordType(remote) }
    }

    /*
    * Uploads dirty local food marks to the cloud one row at a time, and whichever copy has the later
    * timestamp wins. For each mark it checks that the user may write to that baby, reads the remote
    * row, and then either merges a newer remote copy or upserts the local one. The server's result is
    * then recorded inside a Room transaction. ensureSyncSession is called between every network and
    * database step. The companion keeps one shared instance.
    */

    // Pushes locally dirty food marks to the cloud; a remote copy that is newer than the
    // local one is merged back instead of being overwritten.
    private suspend fun pushFoodMarks(userId: String) {
        val dirty = foodMarkDao.getDirty()
        if (dirty.isEmpty()) return
        // The writable baby ids are fetched once per push and reused for every dirty mark.
        val writable = writableBabyIds(userId)
        for (food in dirty) {
            ensureSyncSession()
            if (food.babyId !in writable) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏食物标记: ${food.id} baby=${food.babyId}")
                continue
            }
            ensureSyncSession()
            val remoteJson = cloud.select(
                "food_marks",
                listOf(eqTo("id", food.id.toString())),
            )
            val remote = (cloud.codec.decode(typeOf<List<CloudFoodMarkDto>>(), remoteJson) as List<CloudFoodMarkDto>)
                .firstOrNull()
            ensureSyncSession()
            // Timestamps are compared in epoch millis: a remote 2000 against a local 1500 merges
            // and skips the upload, while equal values fall through to the upsert.
            if (remote != null && SyncMappers.isoToMillis(remote.updatedAt) > food.updatedAt) {
                mergeFoodMark(remote)
                continue
            }
            val dto = SyncMappers.foodMarkToCloud(food)
            ensureSyncSession()
            // The codec output is re-parsed as a JsonElement so it can be sent as a one-row array.
            val encoded = Json.decodeFromString(JsonElement.serializer(), cloud.codec.encode(typeOf<CloudFoodMarkDto>(), dto))
            val upserted = cloud.upsert("food_marks", JsonArray(listOf(encoded)))
            val returned = (cloud.codec.decode(typeOf<List<CloudFoodMarkDto>>(), upserted) as List<CloudFoodMarkDto>)
                .first()
            ensureSyncSession()
            val returnedUpdatedAt = SyncMappers.isoToMillis(returned.updatedAt)
            // The server may stamp a later updatedAt than the one sent, and if it does the
            // returned row is merged rather than saved.
            if (returnedUpdatedAt > food.updatedAt) {
                mergeFoodMark(returned)
                continue
            }
            db.withTransaction {
                syncFoodMarkInTransaction(food, dto, returned, returnedUpdatedAt)
            }
        }
    }

    /*
    * Pulls food marks from the cloud by revision range and merges single remote marks into the local
    * Room database, calling ensureSyncSession before each stage.
    */

    private suspend fun pullFoodMarks(userId: String, after: Long, through: Long) {
        // Pages every mark whose syncRevision lies between after and through, with no baby filter.
        pullRevisionPages(after, through, CloudFoodMarkDto::syncRevision, pullBabyTable<CloudFoodMarkDto>("food_marks"), { rows -> rows.forEach { mergeFoodMark(it) } })
        val babyIds = memberDao.getByUser(userId).map { it.babyId }
        babyIds.forEach { babyId ->
            ensureSyncSession()
            // When after is 0 no baby is skipped; otherwise pullFoodMarksCheck returning true
            // skips the backfill and the retry.
            if (after > 0 && isBackfilled(userId, "food_marks", babyId)) return@forEach
            // Marks of this baby older than the last pull are fetched once from revision 0.
            if (after > 0) {
                val babyIdValue = babyId.toString()
                pullRevisionPages(0, after, CloudFoodMarkDto::syncRevision, pullBabyTable<CloudFoodMarkDto>("food_marks", listOf(eqTo("baby_id", babyIdValue))), { rows -> rows.forEach { mergeFoodMark(it) } })
            }
            ensureSyncSession()
            markBackfilled(userId, "food_marks", babyId)
        }
    }

    private suspend fun mergeFoodMark(remote: CloudFoodMarkDto) {
        ensureSyncSession()
        // Runs the merge in one Room transaction so its writes commit or roll back together.
        db.withTransaction { applyRemoteFoodMark(remote) }
    }

    /*
    * Pushes locally dirty care names to the cloud one at a time and writes the cloud's answer back
    * into the local Room database. Rows whose baby is not in the user's writable set are skipped with
    * a warning. A row with updatedAt 0 is inserted remotely, while any other row is first compared
    * with its remote copy so that the newer side wins. ensureSyncSession runs around every cloud
    * call, and each local write is wrapped in a database transaction.
    */

    // Pushes the locally dirty care names to the cloud, merges newer remote rows,
    // and writes back the rows returned by the cloud.
    private suspend fun pushCareNames(userId: String) {
        val dirty = careNameDao.getDirty()
        if (dirty.isEmpty()) return
        // The writable set is fetched once, so the whole batch is checked against a single
        // snapshot.
        val writableBabyIds = writableBabyIds(userId)
        for (name in dirty) {
            ensureSyncSession()
            // Nothing is written for a skipped row, so its local syncState stays as it was.
            if (name.babyId !in writableBabyIds) {
                AppLog.w("SyncEngine", "跳过无成员权限的本地脏常用名: ${name.id} baby=${name.babyId}")
                continue
            }
            if (name.updatedAt == 0L) {
                // Never synced: insert while ignoring duplicates, then read the row back if nothing was returned.
                val dto = SyncMappers.careNameToCloud(name)
                ensureSyncSession()
                val inserted = cloud.codec.decode(
                    typeOf<List<CloudCareNameDto>>(),
                    cloud.upsert(
                        "care_names",
                        JsonArray(listOf(Json.decodeFromString<JsonElement>(cloud.codec.encode(typeOf<CloudCareNameDto>(), dto)))),
                        true,
                    ),
                ) as List<CloudCareNameDto>
                ensureSyncSession()

                val remote = if (inserted.isNotEmpty()) {
                    // single() throws if the insert returns more than one row.
                    inserted.single()
                } else {
                    ensureSyncSession()
                    val rows = cloud.codec.decode(
                        typeOf<List<CloudCareNameDto>>(),
                        cloud.select("care_names", listOf(eqTo("id", name.id.toString()))),
                    ) as List<CloudCareNameDto>
                    ensureSyncSession()
                    // If neither the insert nor the read by id returns a row, error() throws and
                    // the remaining dirty rows are not pushed.
                    rows.firstOrNull() ?: error("初始化的云端行已不可见")
                }
                db.withTransaction {
                    careNameDao.insert(
                        listOf(
                            SyncMappers.careNameFromCloud(remote)
                                .copy(dirty = false, updatedAt = SyncMappers.isoToMillis(remote.updatedAt))
                        )
                    )
                }
                continue
            }
            ensureSyncSession()
            val rows = cloud.codec.decode(
                typeOf<List<CloudCareNameDto>>(),
                cloud.select("care_names", listOf(eqTo("id", name.id.toString()))),
            ) as List<CloudCareNameDto>
            ensureSyncSession()
            val existing = rows.firstOrNull()

            // Example: the remote row is 2000 ms and the local row is 1500 ms, so the remote wins,
            // mergeCareName takes it, and nothing is uploaded. At equal times the code falls
            // through to the upload.
            if (existing != null && SyncMappers.isoToMillis(existing.updatedAt) > name.updatedAt) {
                mergeCareName(existing)
                continue
            }

            val dto = SyncMappers.careNameToCloud(name)
            ensureSyncSession()
            val res = (cloud.codec.decode(
                typeOf<List<CloudCareNameDto>>(),
                cloud.upsert(
                    "care_names",
                    JsonArray(listOf(Json.decodeFromString<JsonElement>(cloud.codec.encode(typeOf<CloudCareNameDto>(), dto)))),
                ),
            ) as List<CloudCareNameDto>).first()
            ensureSyncSession()
            val remoteUpdatedAt = SyncMappers.isoToMillis(res.updatedAt)
            // A remote row newer than the local edit is merged; otherwise the local row is stored as synced.
            if (remoteUpdatedAt > name.updatedAt) {
                mergeCareName(res)
            } else {
                db.withTransaction {
                    // The local fields are kept, and only the timestamp comes from the cloud
                    // response, e.g. local 1500 and returned 1500 stores 1500.
                    careNameDao.insert(listOf(name.copy(dirty = false, updatedAt = remoteUpdatedAt)))
                }
            }
        }
    }

    private suspend fun pullCareNames(userId: String, after: Long, through: Long) {
        val revisionOf: (CloudCareNameDto) -> Long = { it.syncRevision }
        val merge: suspend (CloudCareNameDto) -> Unit = { mergeCareName(it) }
        // Pulls care_names with no filter for the after/through window first, using the same
        // revision reader and merge as the per-baby catch-up below.
        pullTable("care_names", after, through, revisionOf) { rows -> rows.forEach { merge(it) } }
        // 已有起始版本且检查为真时跳过该宝宝；否则先按 baby_id 从 0 补拉到起始版本，
        // 再确保会话并做逐宝宝的拉取。
        val babyIds = memberDao.getByUser(userId).map { it.babyId }
        babyIds.forEach { babyId ->
            ensureSyncSession()
            // return@forEach ends only this baby's iteration, and the loop goes on with the next
            // baby ID.
            if (after > 0 && isBackfilled(userId, "care_names", babyId)) return@forEach
            if (after > 0) {
                pullTable(
                    "care_names",
                    0, after, revisionOf,
                    listOf(eqTo("baby_id", babyId.toString())),
                ) { rows -> rows.forEach { merge(it) } }
            }
            // The session is ensured again because the catch-up pull above may have run since the
            // last check.
            ensureSyncSession()
            markBackfilled(userId, "care_names", babyId)
        }
    }

    suspend fun mergeCareName(remote: CloudCareNameDto) {
        ensureSyncSession()
        // Running mergeCareNameTx inside withTransaction makes its database writes commit or roll
        // back as one unit.
        db.withTransaction { mergeCareNameRemote(remote) }
    }

    /*
    * Pushes locally modified soothe recordings to the cloud table, one at a time. For each dirty row
    * it checks that the user may write to that baby and compares it with the cloud row. A newer cloud
    * row is merged back instead of being overwritten. Otherwise the audio file is uploaded when the
    * row has no object key yet, then the row is upserted. The row is marked synced only when the
    * returned server timestamp is not newer than the local one.
    */

    /** 推送本地脏助眠录音：云端版本更新时合并云端，否则上传录音文件并写入云端记录。 */
    private suspend fun pushSootheRecordings(userId: String) {
        val dirty = sootheRecordingDao.getDirty()
        if (dirty.isEmpty()) return
        // The writable set is read once before the loop, so every row is checked against
        // membership as it stood when the push started.
        val writable = writableBabyIds(userId)
        for (local in dirty) {
            // ensureSyncSession is called again around every cloud call, so each network step of a
            // long loop starts after a fresh check.
            ensureSyncSession()
            if (local.babyId !in writable) {
                AppLog.w(
                    "SyncEngine",
                    "跳过无成员权限的本地脏助眠录音: ${local.id} baby=${local.babyId}",
                )
                continue
            }
            ensureSyncSession()
            val remote = cloud.select(
                "soothe_recordings",
                listOf(eqTo("id", local.id.toString())),
            ).let { text ->
                cloud.codec.decode(typeOf<List<CloudSootheRecordingDto>>(), text) as List<CloudSootheRecordingDto>
            }
                .firstOrNull()
            ensureSyncSession()
            // 云端版本更新时以云端为准
            if (remote != null) {
                val remoteMs = SyncMappers.isoToMillis(remote.updatedAt)
                // Equal timestamps fall through to the push, so the local copy wins a tie.
                if (remoteMs > local.updatedAt) {
                    mergeSootheRecording(remote)
                    continue
                }
            }

            // Only live rows that still need an upload are skipped when the file is gone; deleted
            // rows and rows that already hold a cloud key need no local file.
            if (!local.deleted &&
                !SyncMappers.looksLikeSootheRecordingObjectKey(local.objectKey) &&
                !File(local.localPath).isFile
            ) {
                skipMissingFile("soothe_recording", local.id.toString(), local.localPath)
                continue
            }

            val objectKey =
                if (local.deleted) {
                    local.objectKey
                } else if (SyncMappers.looksLikeSootheRecordingObjectKey(local.objectKey)) {
                    local.objectKey
                } else {
                    val file = File(local.localPath)
                    check(file.isFile) { "录音文件不存在: ${local.localPath}" }
                    val bytes = file.readBytes()
                    StorageAudioMime.fromBytes(bytes)
                    // The key depends on the baby id, the recording id and the bytes, so
                    // re-uploading identical audio yields the same key.
                    val key = SyncMappers.cloudSootheRecordingObjectKey(local.babyId, local.id, bytes)
                    ensureSyncSession()
                    cloud.uploadObject("soothe-recordings", key, bytes, StorageAudioMime.fromBytes(bytes), true)
                    ensureSyncSession()
                    key
                }

            val dto = SyncMappers.sootheRecordingToCloud(local.copy(objectKey = objectKey))
            ensureSyncSession()
            val encoded = cloud.codec.encode(typeOf<CloudSootheRecordingDto>(), dto)
            val up = cloud.upsert(
                "soothe_recordings",
                JsonArray(listOf(Json.decodeFromString(JsonElement.serializer(), encoded))),
            )
            val remoteRow = (cloud.codec.decode(typeOf<List<CloudSootheRecordingDto>>(), up) as List<CloudSootheRecordingDto>)
                .first()
            ensureSyncSession()
            val remoteMs = SyncMappers.isoToMillis(remoteRow.updatedAt)
            // The server's returned updatedAt decides the outcome: if it is later than the local
            // one, the server row is merged; otherwise the local row is marked synced with
            // remoteMs.
            if (remoteMs > local.updatedAt) {
                mergeSootheRecording(remoteRow)
            } else {
                db.withTransaction {
                    sootheRecordingDao.markSynced(local.id, local.updatedAt, objectKey, remoteMs)
                }
            }
        }
    }

    /*
    * Pulls soothe recordings from the cloud into the local Room database and merges them row by row.
    * One shared SyncEngine per process holds the database and its DAOs. A pull first reads every row
    * in the revision window, then visits each baby the user belongs to, optionally re-reads that
    * baby's older rows, and marks the baby backfilled. Each row is merged by checking whether the
    * remote copy wins, resolving its local audio file, and writing the result in a transaction.
    */

    private suspend fun pullSootheRecordings(
        userId: String,
        after: Long,
        through: Long
    ) {
        val table = "soothe_recordings"
        val revisionOf: (CloudSootheRecordingDto) -> Long = { it.syncRevision }
        pullRevisionPages(
            after,
            through,
            revisionOf,
            pullBabyTable<CloudSootheRecordingDto>(table, emptyList()),
            { rows -> rows.forEach { mergeSootheRecording(it) } }
        )
        val babyIds = memberDao.getByUser(userId).map { it.babyId }
        babyIds.forEach { babyId ->
            ensureSyncSession()
            // On incremental pulls, a baby with pending local recordings is skipped entirely, so
            // it is not marked backfilled in this pass.
            if (after > 0L && isBackfilled(userId, "soothe_recordings", babyId)) return@forEach
            // Incremental pulls also re-read this baby's rows from revision 0 up to `after`.
            if (after > 0L) {
                pullRevisionPages(
                    0L,
                    after,
                    revisionOf,
                    pullBabyTable<CloudSootheRecordingDto>(table, listOf(eqTo("baby_id", babyId.toString()))),
                    { rows -> rows.forEach { mergeSootheRecording(it) } }
                )
            }
            ensureSyncSession()
            // On a first pull, where after is 0, the baby is marked backfilled without the extra
            // read.
            markBackfilled(userId, "soothe_recordings", babyId)
        }
    }

    private suspend fun mergeSootheRecording(remote: CloudSootheRecordingDto) {
        ensureSyncSession()
        val id = UUID.fromString(remote.id)
        val existing = sootheRecordingDao.getById(id)
        val remoteMs = SyncMappers.isoToMillis(remote.updatedAt)
        // A remote row with no local copy is always applied; otherwise SyncMerge decides from the
        // dirty flag and both timestamps.
        if (existing != null && !SyncMerge.shouldApplyRemote(existing.dirty, existing.updatedAt, remoteMs)) {
            return
        }
        val finalLocal = resolveLocalSootheAfterPull(
            existing?.localPath.orEmpty(),
            remote.objectKey,
            UUID.fromString(remote.babyId),
            id,
            remote.deleted
        )
        db.withTransaction {
            mergeSootheRecordingBlock(id, remote, finalLocal)
        }
    }

    private suspend fun resolveLocalSootheAfterPull(
        existingLocalPath: String,
        cloudPath: String,
        babyId: UUID,
        recordingId: UUID,
        deleted: Boolean
    ): String {
        // A blank object key is accepted only for deleted rows and gives an empty local path;
        // otherwise check throws IllegalStateException.
        if (cloudPath.isBlank()) {
            check(deleted) { "云端录音缺少对象键" }
            return ""
        }
        // The key must start with "babyId/recordingId-", compared case-insensitively, so a row
        // cannot point at another baby's or recording's audio.
        check(SyncMappers.looksLikeSootheRecordingObjectKey(cloudPath) && cloudPath.startsWith("$babyId/$recordingId-", ignoreCase = true)) {
            "云端助眠录音对象键无效"
        }
        return materializeCloudAudio(
            existingLocalPath,
            cloudPath,
            recordingId,
            babyId
        )
    }

    /*
    * Pulls cloud records and their media into the local Room database. Per-record checks and media
    * downloads run first, outside any transaction. Only the rows that pass are then written inside
    * one `db.withTransaction` call. The sync session is re-checked around each network step, so
    * signing out partway through aborts the pull.
    */

    /**
     * Returns the absolute local path for a recording. It first tries a cached file that
     * `matchingCloudMediaCache` accepts for `objectKey`. Otherwise it downloads the object and
     * saves it as `<recordingId>.m4a` under `soothe-recordings`.
     */
    private suspend fun materializeCloudAudio(
        existingLocalPath: String,
        objectKey: String,
        recordingId: UUID,
        babyId: UUID,
    ): String {
        // The uid is read once so that both `ensureSession(uid)` calls compare against the same
        // account. No signed-in user cancels the download.
        val uid = auth.currentUserIdOrNull() ?: throw CancellationException("下载媒体时账号已退出")
        val dir = File(appContext.filesDir, "soothe-recordings")
        val matchingCloudKey = { bytes: ByteArray ->
            SyncMappers.cloudSootheRecordingObjectKey(babyId, recordingId, bytes)
        }
        // A blank stored path gives an empty candidate list, so the cache lookup checks no local
        // file.
        val localPath = existingLocalPath.takeIf { it.isNotBlank() }
        matchingCloudMediaCache(
            objectKey,
            listOfNotNull(localPath?.let(::File)),
            matchingCloudKey,
        )?.let { return it.absolutePath }
        return try {
            ensureSession(uid)
            val bytes = cloud.downloadObject("soothe-recordings", objectKey)
            ensureSession(uid)
            StorageAudioMime.fromBytes(bytes)
            // The key derived from the downloaded bytes must equal `objectKey`, ignoring case.
            // Otherwise `check` throws before anything is written to disk.
            check(matchingCloudKey(bytes).equals(objectKey, ignoreCase = true)) { "云端录音内容与对象键不一致" }
            persistMediaVersion(dir, "$recordingId.m4a", ByteArrayInputStream(bytes)).absolutePath
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.w("SyncEngine", "下载助眠录音失败 key=$objectKey", e)
            throw e
        }
    }

    private suspend fun mergeLot(remote: CloudMilkLotDto) {
        ensureSyncSession()
        db.withTransaction { applyRemoteLot(remote) }
    }

    private suspend fun sweepLocalLots(babyIds: List<UUID>) {
        // One timestamp is taken before the transaction, so every row swept in this call gets the
        // same time.
        val now = System.currentTimeMillis()
        db.withTransaction { sweepLocalLotRows(babyIds, now) }
    }

    private suspend fun mergeTraces(remotes: List<CloudTraceDto>) {
        ensureSyncSession()
        if (remotes.isEmpty()) return
        val prepared = remotes.mapNotNull { dto ->
            ensureSyncSession()
            // Unsupported record types are dropped without touching the database.
            if (!RecordDataCodec.supportsExternalType(dto.type)) return@mapNotNull null
            val id = UUID.fromString(dto.id)
            val existing = traceDao.getById(id)
            val remoteUpdatedAt = SyncMappers.isoToMillis(dto.updatedAt)
            // An existing row is replaced only when `shouldApplyRemote` allows it. Remote ids with
            // no local row always go through.
            if (existing != null &&
                !SyncMerge.shouldApplyRemote(
                    localDirty = existing.dirty,
                    localUpdatedAt = existing.updatedAt,
                    remoteUpdatedAt = remoteUpdatedAt,
                )
            ) {
                return@mapNotNull null
            }
            // Photo resolution may download, so it runs here rather than inside the transaction
            // below.
            val localPhoto = resolveLocalPhotoAfterPull(
                existing?.photoPath.orEmpty(),
                dto.photoPath,
                UUID.fromString(dto.babyId),
                id,
            )
            Prepared(remote = dto, localPhoto = localPhoto)
        }
        if (prepared.isEmpty()) return
        // All accepted records are written together, or none are if the transaction fails.
        db.withTransaction { SyncEngineMergeTracesBlock(this, ArrayList(prepared))() }
    }

    private suspend fun resolveLocalPhotoAfterPull(
        existingLocalPath: String,
        cloudPath: String,
        babyId: UUID,
        traceId: UUID,
    ): String {
        // A blank cloud path clears the local photo path to an empty string.
        if (cloudPath.isBlank()) return ""
        val matchingPhotoKey = SyncMappers.cloudPhotoObjectKey(babyId, traceId)
        // The cloud path must be exactly the expected key or that key followed by `-`, ignoring
        // case. For example, `K` and `K-2` pass, while `Kx` throws.
        check(SyncMappers.looksLikePhotoObjectKey(cloudPath) && (
            cloudPath.equals(matchingPhotoKey, ignoreCase = true) ||
                cloudPath.startsWith("$matchingPhotoKey-", ignoreCase = true)
            )
        ) { "云端记录照片对象键无效" }
        return materializeCloudMedia(
            bucket = "trace-photos",
            subdirectory = "trace-photos",
            existingLocalPath = existingLocalPath,
            legacyLocalName = "$traceId.jpg",
            objectKey = cloudPath,
            legacyObjectKey = matchingPhotoKey,
            objectKeyForBytes = { SyncMappers.cloudPhotoObjectKey(babyId, traceId, it) },
        )
    }

    /*
    * Purges trashed trace records and downloads cloud media into app storage. Both purge entry points
    * feed confirmTrashPurge: purgeTraceNow first checks the record against the caller's updatedAt,
    * and purgeExpiredTrash first filters trashed records by expiry. confirmTrashPurge reads the
    * remote row by id and lets TracePurge.decideFetch pick one of three outcomes: drop the staged
    * photo deletes, adopt the remote tombstone, or apply a conditional update. ensureSyncSession is
    * called before and after the remote query.
    */

    private suspend fun materializeCloudMedia(
        bucket: String,
        subdirectory: String,
        existingLocalPath: String,
        legacyLocalName: String,
        objectKey: String,
        legacyObjectKey: String?,
        objectKeyForBytes: (ByteArray) -> String,
    ): String {
        // The user id is read before the download starts, and the download lambda is bound to it.
        // With no signed-in user the call cancels instead of fetching.
        val expectedUserId = auth.currentUserIdOrNull()
            ?: throw CancellationException("下载媒体时账号已退出")
        val cacheDir = File(appContext.filesDir, subdirectory)
        return try {
            materializeCloudMediaFile(
                directory = cacheDir,
                existingLocalPath = existingLocalPath,
                legacyLocalName = legacyLocalName,
                objectKey = objectKey,
                legacyObjectKey = legacyObjectKey,
                objectKeyForBytes = objectKeyForBytes,
                download = { cloud.downloadObject(bucket, objectKey).also { ensureSession(expectedUserId) } },
                validateBytes = { StorageImageMime.fromBytes(it) },
            )
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            AppLog.w("SyncEngine", "下载媒体失败 bucket=$bucket key=$objectKey", e)
            throw e
        }
    }

    /**
     * 在同步互斥下立即彻底删除回收站中的记录。
     * @param id 要彻底删除的记录 ID
     */
    internal suspend fun purgeTraceNow(id: UUID, baseUpdatedAt: Long) {
        withExclusiveSync {
            // The purge asks the cloud, so it runs as a sync session of the signed-in account.
            syncUserId = auth.awaitUsableSessionUserId()
            try {
                val trace = requireTrashSnapshot(id, baseUpdatedAt)
                // requireExpired = false lets a manual purge go ahead whether or not the record has
                // expired. The Boolean result is discarded.
                confirmTrashPurge(trace, System.currentTimeMillis(), requireExpired = false)
            } finally {
                syncUserId = null
            }
        }
    }

    /**
     * Fails if the record is missing, deleted, or has no positive trashedAt. It also fails if
     * updatedAt moved: a caller holding 1000 while the local row has 1200 gets TraceStaleException
     * carrying the local row.
     */
    private suspend fun requireTrashSnapshot(id: UUID, baseUpdatedAt: Long): TraceEntity {
        val local = traceDao.getById(id) ?: error("记录不存在")
        check(!local.deleted && local.trashedAt != null && local.trashedAt > 0) { "记录不在回收站" }
        if (local.updatedAt != baseUpdatedAt) {
            throw TraceStaleException("该记录已被更新，请确认最新内容后再修改", local)
        }
        return local
    }

    private suspend fun purgeExpiredTrash() {
        // One timestamp is shared, so every record is judged against the same instant.
        val now = System.currentTimeMillis()
        traceDao.getTrashed()
            .filter { TracePurge.isExpired(it.trashedAt ?: error("回收站时间为空"), now) }
            .forEach { trace ->
                ensureSyncSession()
                confirmTrashPurge(trace, now, requireExpired = true)
            }
    }

    /**
     * Returns true only when the remote tombstone is adopted and written locally. DropKeys and a
     * failed local write return false, and the Update branch returns applyConditionalTombstone's
     * result.
     */
    private suspend fun confirmTrashPurge(trace: TraceEntity, now: Long, requireExpired: Boolean): Boolean {
        val baseTrashedAt = trace.trashedAt ?: error("记录不在回收站")
        val uid = trace.id
        ensureSyncSession()
        val body = cloud.select(
            "traces",
            listOf(eqTo("id", uid.toString())),
        )
        val rows = cloud.codec.decode<List<CloudTraceDto>>(body)
        // 远端查询后再次确认同步会话
        ensureSyncSession()
        // Only the first row is used. A missing row passes nulls to decideFetch.
        val row = rows.firstOrNull()
        when (val decision = TracePurge.decideFetch(baseTrashedAt, row?.deleted, row?.trashedAt, row?.updatedAt, now, requireExpired)) {
            TracePurge.Fetch.DropKeys -> {
                AppLog.w("SyncEngine", "回收站远端未确认，不删对象: ${trace.id}")
                // Only the pending photo-delete entries for this trace are cleared.
                pendingTracePhotoDeleteDao.deleteByTrace(trace.id)
                return false
            }
            TracePurge.Fetch.AdoptRemoteTombstone -> {
                checkNotNull(row) { "远端墓碑缺少行" }
                // Photo deletes are staged before the local write, and they are removed again if
                // that write fails.
                stagePhotoDeletes(trace, row.photoPath)
                // The local tombstone time comes from the remote ISO updatedAt.
                val localTombstoneAt = SyncMappers.isoToMillis(row.updatedAt)
                if (!writeLocalTombstone(trace, localTombstoneAt)) {
                    pendingTracePhotoDeleteDao.deleteByTrace(trace.id)
                    return false
                }
                Breadcrumbs.record(
                    name = "trace_purge",
                    extras = mapOf("type" to trace.type, "id" to trace.id.toString()),
                )
                return true
            }
            is TracePurge.Fetch.Update -> {
                // The update path needs both the row and its photoPath.
                check(row != null && row.photoPath != null) { "远端记录缺少行" }
                return applyConditionalTombstone(trace, decision, row.photoPath)
            }
        }
    }

    /*
    * Purges a trashed trace in two phases: photo objects are first staged as pending deletes, then a
    * conditional remote update writes the tombstone only if the row is still undeleted and still
    * trashed at the expected time. The rows returned by that update, or by a fallback select by id,
    * go to TracePurge to decide whether storage objects may be removed. Only a confirmed remote
    * tombstone leads to the local tombstone transaction; every other path discards the staged deletes
    * and returns false.
    */

    /**
     * 登记待删照片对象后，按 id / deleted / trashed_at 条件写远端墓碑；读回未确认时再按 id 查一次。
     * 确认可删对象时写本机墓碑并返回 true；否则清掉该 trace 的待删登记并返回 false。
     */
    internal suspend fun applyConditionalTombstone(
        trace: TraceEntity,
        decision: TracePurge.Fetch.Update,
        remotePhotoPath: String,
    ): Boolean {
        // Staging runs before any remote write, so if a later step throws, the staged rows stay in
        // place; the paths that return false clear them with deleteByTrace.
        stagePhotoDeletes(trace, remotePhotoPath)
        val sentUpdatedAtIso = SyncMappers.millisToIso(decision.sentUpdatedAt)
        ensureSyncSession()
        // The filter on trashed_at below means a row that was restored or trashed again since the
        // decision matches nothing, and the update returns no rows.
        val patch = CloudTraceTombstonePatch(trashedAt = null, updatedAt = sentUpdatedAtIso)
        val encodedPatch = cloud.codec.encode(typeOf<CloudTraceTombstonePatch>(), patch)
        // The codec's string output is parsed back into a JsonElement because update takes a JSON
        // body.
        val body = Json.decodeFromString(JsonElement.serializer(), encodedPatch)
        val updateResponse = cloud.update(
            "traces",
            body,
            listOf(
                eqTo("id", trace.id.toString()),
                eqTo("deleted", false),
                eqTo("trashed_at", decision.trashedAtRaw),
            ),
        )
        val updatedRows: List<CloudTraceDto> =
            cloud.codec.decode(typeOf<List<CloudTraceDto>>(), updateResponse)
        ensureSyncSession()
        // singleOrNull leaves dto null for zero or several returned rows, so confirmedByUpdate is
        // false and the select by id runs.
        var dto: CloudTraceDto? = updatedRows.singleOrNull()
        val confirmedByUpdate = dto != null &&
            TracePurge.readbackConfirms(
                dto.deleted,
                dto.trashedAt,
                SyncMappers.isoToMillis(dto.updatedAt),
                decision.sentUpdatedAt,
            )
        if (!confirmedByUpdate) {
            // 条件更新没有读回确认：按 id 重新查远端行
            ensureSyncSession()
            val selectResponse = cloud.select("traces", listOf(eqTo("id", trace.id.toString())))
            val selectedRows: List<CloudTraceDto> =
                cloud.codec.decode(typeOf<List<CloudTraceDto>>(), selectResponse)
            ensureSyncSession()
            // If no row exists, dto stays null and confirmWrite receives null fields.
            dto = selectedRows.firstOrNull()
        }
        val confirm = TracePurge.confirmWrite(
            if (confirmedByUpdate) 1 else 0,
            dto?.deleted,
            dto?.trashedAt,
            dto?.let { SyncMappers.isoToMillis(it.updatedAt) },
            decision.sentUpdatedAt,
        )
        if (!TracePurge.deletesStorageObjects(confirm)) {
            AppLog.w("SyncEngine", "条件更新未确认墓碑，不删对象: ${trace.id}")
            pendingTracePhotoDeleteDao.deleteByTrace(trace.id)
            return false
        }
        // Ordinal 0 keeps the timestamp this call sent, ordinal 1 takes updated_at from the
        // read-back row, and ordinal 2 raises an error.
        val tombstoneUpdatedAt = when (confirm.ordinal) {
            0 -> decision.sentUpdatedAt
            1 -> SyncMappers.isoToMillis((dto ?: error("远端墓碑缺少行")).updatedAt)
            2 -> error("丢队列时不能删对象")
            else -> throw NoWhenBranchMatchedException()
        }
        if (writeLocalTombstone(trace, tombstoneUpdatedAt)) {
            Breadcrumbs.record("trace_purge", mapOf("type" to trace.type, "id" to trace.id.toString()))
            return true
        }
        // The local tombstone was refused even though the remote side confirmed it, so the staged
        // object deletes are dropped and nothing is removed.
        pendingTracePhotoDeleteDao.deleteByTrace(trace.id)
        return false
    }

    private suspend fun writeLocalTombstone(trace: TraceEntity, updatedAt: Long): Boolean {
        // The caller must pass a trace that is in the trash; a null trashedAt throws before any
        // transaction opens.
        val previousTrashedAt = trace.trashedAt ?: error("记录不在回收站")
        // The upsert and the three deletes share one Room transaction, so the tombstone, the trash
        // metadata removal and the queue cleanup commit together or not at all.
        return db.withTransaction {
            writeTombstoneIfStillTrash(traceDao, trace.id, previousTrashedAt, trace.updatedAt, updatedAt)
        }
    }

    /** 读取本机 `photo_path` 所指文件的字节；路径为空或不是文件时为 null。 */
    private fun localPhotoBytesOrNull(path: String): ByteArray? {
        if (path.isBlank()) return null
        val file = File(path)
        // A path that is missing or names a directory yields null, so no object key is derived
        // from local content.
        return if (file.isFile) file.readBytes() else null
    }

    /** 按 remote 读回路径与本机内容派生的对象键逐个登记待清理对象。
     *  没有任何对象键但有 photo_path 时，以空对象键登记，使本机文件仍会被清理。 */
    internal suspend fun stagePhotoDeletes(
        trace: TraceEntity,
        remotePhotoPath: String,
    ) {
        val localPhotoPath = trace.photoPath
        val localPhotoBytes = localPhotoBytesOrNull(localPhotoPath)
        val derivedKey =
            if (localPhotoBytes != null) {
                SyncMappers.cloudPhotoObjectKey(trace.babyId, trace.id, localPhotoBytes)
            } else {
                null
            }
        // Keys come from the remote read-back path and from the key derived from the local bytes,
        // which is null when the file could not be read.
        val objectKeys = TracePurge.photoDeleteObjectKeys(remotePhotoPath, derivedKey)
        if (objectKeys.isEmpty()) {
            if (localPhotoPath.isNotBlank()) {
                upsertPhotoDelete(trace.id, "", localPhotoPath)
            }
            return
        }
        objectKeys.forEach { objectKey ->
            upsertPhotoDelete(trace.id, objectKey, localPhotoPath)
        }
    }

    /*
    * Queues photo deletions for traces and later removes those photos from cloud storage and local
    * disk. Removal happens only for traces that are deleted and have no trashedAt. upsertPhotoDelete
    * records or merges pending rows and keeps the local path consistent across all rows of a trace.
    * sweepPendingTracePhotos groups the pending rows by trace and passes each qualifying group to
    * sweepOneTracePhotos. That method deletes the cloud objects, then the local file, and then clears
    * the rows. get hands out one shared instance, and resetForTest cancels and awaits the work
    * running in its IO scope.
    */

    // Keeps at most one row per trace and object key. The trace's other rows get their localPath
    // reconciled with the new path, so all rows agree, as sweepOneTracePhotos requires.
    private suspend fun upsertPhotoDelete(traceId: UUID, objectKey: String, localPath: String) {
        val existing = pendingTracePhotoDeleteDao.getByTrace(traceId)
        existing.filter { it.objectKey != objectKey }.forEach { row ->
            val nextPath = TracePurge.reconcilePhotoDeletePath(row.localPath, localPath)
            if (nextPath != row.localPath) {
                pendingTracePhotoDeleteDao.update(row.copy(localPath = nextPath))
            }
        }
        val current = existing.filter { it.objectKey == objectKey }
        // Two rows with the same key for one trace throw IllegalStateException rather than one
        // being picked silently.
        check(current.size <= 1) { "照片删除队列重复: $traceId" }
        val previous = current.singleOrNull()
        if (previous == null) {
            pendingTracePhotoDeleteDao.insert(
                PendingTracePhotoDeleteEntity(
                    traceId = traceId,
                    objectKey = objectKey,
                    localPath = localPath
                )
            )
            return
        }
        val nextPath = TracePurge.reconcilePhotoDeletePath(previous.localPath, localPath)
        // Skips the write when reconciling leaves the stored path unchanged.
        if (nextPath == previous.localPath) {
            return
        }
        pendingTracePhotoDeleteDao.update(previous.copy(localPath = nextPath))
    }

    // A pending row whose trace is missing throws. Traces that are not deleted, or are deleted but
    // have trashedAt set, keep their rows for a later sweep.
    private suspend fun sweepPendingTracePhotos() {
        pendingTracePhotoDeleteDao.getAll()
            .groupBy { it.traceId }
            .forEach { (traceId, rows) ->
                ensureSyncSession()
                val trace = traceDao.getById(traceId)
                check(trace != null) { "待删照片没有对应记录: $traceId" }
                if (trace.deleted && trace.trashedAt == null) {
                    sweepOneTracePhotos(traceId, rows)
                }
            }
    }

    private suspend fun sweepOneTracePhotos(
        traceId: UUID,
        rows: List<PendingTracePhotoDeleteEntity>
    ) {
        // Empty paths are ignored, so rows differing only by an empty path still resolve to one
        // path. Two different non-empty paths, such as /a.jpg and /b.jpg, throw.
        val localPaths = rows.map { it.localPath }.filter { it.isNotEmpty() }.distinct()
        check(localPaths.size <= 1) { "同一记录的本地照片路径不一致" }
        val localPath = localPaths.singleOrNull().orEmpty()
        rows.forEach { row ->
            if (row.objectKey.isEmpty()) return@forEach
            ensureSyncSession()
            when (val deletion = cloud.deleteObject("trace-photos", row.objectKey)) {
                // NotFound counts as done, so a sweep repeated after a partial run can still
                // finish.
                ObjectDelete.Deleted,
                ObjectDelete.NotFound -> Unit
                is ObjectDelete.Failed -> {
                    AppLog.w(
                        "SyncEngine",
                        "删除记录照片失败 trace=$traceId key=${row.objectKey}",
                        deletion.error
                    )
                    // One failure abandons the whole trace: the local file is kept and all rows
                    // remain. The next sweep therefore retries every key, and keys already deleted
                    // then come back as NotFound.
                    return
                }
            }
        }
        if (localPath.isNotEmpty()) {
            val file = File(localPath)
            // A missing file is accepted. A file that exists but cannot be deleted throws, and the
            // rows are kept.
            if (file.exists() && !file.delete()) {
                error("无法删除记录照片: $localPath")
            }
        }
        // Rows are cleared only after every cloud delete and the local delete have succeeded.
        pendingTracePhotoDeleteDao.deleteByTrace(traceId)
    }

    /** First upload of a plan row: the cloud row replaces the local one if it is unchanged since the push. */
    private suspend fun applyCloudPlan(local: VaccinePlanEntity, remote: CloudVaccinePlanDto) {
        val current = vaccinePlanDao.getById(local.id) ?: return
        if (current.updatedAt == local.updatedAt) vaccinePlanDao.insert(SyncMappers.vaccinePlanFromCloud(remote))
    }

    /** Marks a pushed plan row clean with the cloud's [updatedAt] if it is unchanged since the push. */
    private suspend fun applyLocalPlan(local: VaccinePlanEntity, updatedAt: Long) {
        val current = vaccinePlanDao.getById(local.id) ?: return
        if (current.updatedAt == local.updatedAt) vaccinePlanDao.insert(current.copy(dirty = false, updatedAt = updatedAt))
    }

    private suspend fun pushLotTransaction(local: MilkInventoryLotEntity, updatedAt: Long) {
        val current = lotDao.getById(local.id) ?: return
        if (current.updatedAt == local.updatedAt) lotDao.update(current.copy(dirty = false, updatedAt = updatedAt))
    }

    /** The supply row as the cloud stored it, clean. */
    private fun HouseholdSupplyItemEntity.mergeRemote(remote: CloudHouseholdSupplyDto): HouseholdSupplyItemEntity =
        SyncMappers.householdSupplyFromCloud(remote)

    private suspend fun pushPackSectionLocal(local: PackSectionEntity, remote: CloudPackSectionDto, updatedAt: Long) {
        val current = packDao.getSectionById(local.id) ?: return
        if (current.updatedAt == local.updatedAt) packDao.insertSection(current.copy(dirty = false, updatedAt = updatedAt))
    }

    private suspend fun updatePackItemAfterCompare(local: PackItemEntity, remote: CloudPackItemDto, updatedAt: Long) {
        val current = packDao.getItemById(local.id) ?: return
        if (current.updatedAt == local.updatedAt) packDao.insertItem(current.copy(dirty = false, updatedAt = updatedAt))
    }

    /**
     * If the row is unchanged since the push: the receipt matching what was sent marks it clean,
     * a receipt the server rewrote replaces it.
     */
    private suspend fun markCustomRecordTypePushed(
        local: CustomRecordTypeEntity,
        localCloud: CloudCustomRecordTypeDto,
        remote: CloudCustomRecordTypeDto,
        remoteUpdatedAt: Long,
    ) {
        val current = customTypeDao.getById(local.id) ?: return
        if (current.updatedAt != local.updatedAt) return
        customTypeDao.insert(
            if (SyncMappers.customTypePushReceiptMatches(localCloud, remote)) current.copy(dirty = false, updatedAt = remoteUpdatedAt)
            else SyncMappers.customRecordTypeFromCloud(remote)
        )
    }

    /** Same as [markCustomRecordTypePushed] for food marks. */
    private suspend fun syncFoodMarkInTransaction(
        local: FoodMarkEntity,
        sent: CloudFoodMarkDto,
        returned: CloudFoodMarkDto,
        returnedUpdatedAt: Long,
    ) {
        val current = foodMarkDao.getById(local.id) ?: return
        if (current.updatedAt != local.updatedAt) return
        foodMarkDao.insert(
            if (SyncMappers.foodMarkPushReceiptMatches(sent, returned)) current.copy(dirty = false, updatedAt = returnedUpdatedAt)
            else SyncMappers.foodMarkFromCloud(returned)
        )
    }

    /** Marks the member babies' available lots past their expiry as expired, as [MilkExpiry.sweepExpired] does. */
    private suspend fun sweepLocalLotRows(babyIds: List<UUID>, now: Long) {
        for (babyId in babyIds) MilkExpiry.sweepExpired(lotDao.getByBaby(babyId), now).forEach { lotDao.update(it) }
    }

    companion object {
        private const val TAG = "SyncEngine"

        /**
         * Volatile so that every thread sees the latest assignment of the shared engine.
         */
        @Volatile
        private var INSTANCE: SyncEngine? = null

        const val BUCKET = "trace-photos"

        const val AVATAR_BUCKET = "baby-avatars"

        const val SOOTHE_BUCKET = "soothe-recordings"

        /**
         * Double-checked locking over the volatile field. The engine is built with the application
         * context, not the caller's context.
         */
        fun get(context: Context): SyncEngine {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    SyncEngine(
                        context = context.applicationContext,
                    ).also { INSTANCE = it }
                }
            }
        }

        fun getInstance(context: Context): SyncEngine = get(context)

        // Drops the singleton, cancels its running work and waits for it to finish.
        @Throws(InterruptedException::class)
        internal fun resetForTest() {
            val engine = INSTANCE ?: return
            // Cleared before cancelling, so a concurrent get builds a fresh engine.
            INSTANCE = null
            val job = engine.syncScope.coroutineContext[Job] ?: return
            // Children are captured before cancellation so exactly those jobs can be awaited. The
            // SupervisorJob itself stays active.
            val children = job.children.toList()
            job.cancelChildren()
            // Blocks the calling thread until the cancelled children have completed.
            runBlocking {
                children.joinAll()
            }
        }
    }
}
