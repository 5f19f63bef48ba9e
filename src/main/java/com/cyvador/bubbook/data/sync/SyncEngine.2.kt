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
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.diagnostics.Breadcrumbs
import com.cyvador.bubbook.data.supabase.SupabaseBackend
import com.cyvador.bubbook.data.telemetry.InstallTelemetry
import java.util.Locale
import java.util.UUID
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 本地 Room ⇄ 云端同步引擎。所有远端调用都经 [CloudBackend]，生产默认实现为 [SupabaseBackend]。
 */
class SyncEngine(
    context: Context,
    // 远端后端：生产默认 [SupabaseBackend]。
    private val cloud: CloudBackend = SupabaseBackend,
    // 会话接缝：生产默认 [AuthSyncSession]。
    private val auth: SyncSession = AuthSyncSession(),
    // 数据库可注入，默认取应用级单例。
    db: BabyDatabase = BabyDatabase.getDatabase(context.applicationContext),
    // 会员状态或 perk 清单变化后触发的回调。
    private val onMembershipChanged: suspend () -> Unit = { SyncWorker.enqueue(context) },
) {
    // Volatile so that a reset by clearError or showSessionExpired on one thread is seen by sync
    // work running on IO threads.
    @Volatile
    private var inventoryConflictUserId: String? = null

    // Holds the last decoded sync_access result and stays null until the first pullAccess. It is
    // assigned only after cacheAccess finishes, so it never runs ahead of the stored membership
    // state.
    @Volatile
    private var syncAccess: CloudSyncAccess? = null

    private var syncUserId: String? = null

    private val appContext = context.applicationContext
    private val babyDao = db.babyDao()
    private val memberDao = db.babyMemberDao()
    private val traceDao = db.traceDao()
    private val pendingTracePhotoDeleteDao = db.pendingTracePhotoDeleteDao()
    private val vaccinePlanDao = db.vaccinePlanDao()
    private val lotDao = db.milkInventoryDao()
    private val reminderDao = db.reminderRuleDao()
    private val supplyDao = db.householdSupplyDao()
    private val checklistDao = db.checklistItemDao()
    private val packDao = db.packDao()
    private val sootheRecordingDao = db.sootheRecordingDao()
    private val customTypeDao = db.customRecordTypeDao()
    private val foodMarkDao = db.foodMarkDao()
    private val careNameDao = db.careNameDao()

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
        val msg = appContext.getString(msgRes)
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
    }
}
