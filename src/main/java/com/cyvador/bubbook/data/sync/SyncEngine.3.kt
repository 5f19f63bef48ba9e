/*
 * Runs cloud sync steps for the signed-in account on IO threads, aborting when the account changes
 * mid-sync. Per-round state lives in syncAccess and syncUserId, and writableBabyIds and
 * ensureSyncSession throw IllegalStateException until these are set. Code redemption runs
 * exclusively with other sync work.
 */
package com.cyvador.bubbook.data.sync

import com.cyvador.bubbook.data.babies.BabyMemberDao
import com.cyvador.bubbook.data.membership.RedeemStatus
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class SyncEngine(
    private val auth: SyncSession,
    private val memberDao: BabyMemberDao,
) {

    /**
     * Volatile, so a value written on one IO thread is seen by readers on other threads.
     */
    @Volatile
    private var syncAccess: CloudSyncAccess? = null

    private var syncUserId: String? = null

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
    private suspend fun ensureSyncSession() {
        ensureSession(syncUserId ?: throw IllegalStateException("当前没有同步会话"))
    }

    /** 在 IO 线程上立即执行一次同步。 */
    suspend fun syncNow(): Boolean = withContext(Dispatchers.IO) {
        syncNowBlock()
    }
}
