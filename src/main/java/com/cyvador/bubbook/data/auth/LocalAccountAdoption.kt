/*
 * Moves data owned by the on-device account onto the signed-in account, then binds the device to
 * that account. onSignedIn decides whether a move is needed, runs reassign inside a single Room
 * transaction, and logs the row count. bindTo runs only after the transaction returns, so a failed
 * move leaves the binding unchanged.
 */
package com.cyvador.bubbook.data.auth

import android.content.Context
import androidx.room.withTransaction
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.inventory.HouseholdSupplyRepository

/**
 * 首次登录时把本机账号名下的数据收编到这个登录账号名下。见 [LocalAccount]。
 *
 * 按表用不同手段：
 *
 *  - 家用品：每个账号各有一份确定 id 的行（`defaultDiaperId(userId)`）。
 *    收编时把旧行复刻到新账号的确定 id 下（新 id 已有行则不插），再删掉旧 id。
 *  - 宝宝：直接 `reassignOwner`。
 *  - 成员：直接 `reassignUser`。
 *  - 喂养记录：直接 `reassignRecorder`。
 *  - 家用品其余行：`reassignOwner`。
 *
 * 全部在一个 Room 事务里完成。
 */
object LocalAccountAdoption {

    private const val TAG = "LocalAccountAdoption"

    suspend fun onSignedIn(context: Context, userId: String) {
        require(userId.isNotBlank()) { "userId 不能为空" }
        val ownerId = LocalAccount.ownerId(context)
        // Signing in as the account that already owns local data needs neither a move nor a
        // rebind.
        if (ownerId == userId) return
        if (!LocalAccount.isPureLocal(context)) {
            // 本机数据不是纯本机账号的，不收编，只更新绑定。
            LocalAccount.bindTo(context, userId)
            return
        }
        val db = BabyDatabase.getDatabase(context)
        val moved = db.withTransaction { reassign(db, from = ownerId, to = userId) }
        AppLog.i(TAG, "本机数据改挂到登录账号: $moved 行")
        LocalAccount.bindTo(context, userId)
    }

    /**
     * 把 [from] 名下的数据改挂到 [to]，返回改动的行数。
     * 家用品的确定 id 行只收本机从未上云的当前值（`dirty && !deleted && updatedAt==0`）。
     */
    internal suspend fun reassign(db: BabyDatabase, from: String, to: String): Int {
        val dao = db.householdSupplyDao()
        val pairs = listOf(
            HouseholdSupplyRepository.defaultDiaperId(from)
                to HouseholdSupplyRepository.defaultDiaperId(to),
            HouseholdSupplyRepository.defaultFormulaId(from)
                to HouseholdSupplyRepository.defaultFormulaId(to),
        )
        var moved = 0
        for ((oldId, newId) in pairs) {
            // 只收源端属于 from、还是脏的、未删除且从未上云的行。
            val o = dao.getById(oldId) ?: continue
            // Only a row with updatedAt exactly 0 qualifies, and any skipped row is not counted in
            // moved.
            if (o.ownerUserId != from || !o.dirty || o.deleted || o.updatedAt != 0L) continue
            // 新账号的确定 id 下还没有行时才复刻过去；旧 id 一律删除。
            if (dao.getById(newId) == null) {
                // If newId already holds a row, that row is kept and the old row's values are
                // dropped.
                dao.insert(o.copy(id = newId, ownerUserId = to))
            }
            // The old row is deleted and counted even when no copy was inserted.
            dao.deleteById(oldId)
            moved++
        }
        val babies = db.babyDao().reassignOwner(from, to)
        val members = db.babyMemberDao().reassignUser(from, to)
        val traces = db.traceDao().reassignRecorder(from, to)
        // For example, 1 baby, 2 members, 5 traces, 0 other supply rows and 2 default rows give a
        // total of 10.
        return babies + members + traces + dao.reassignOwner(from, to) + moved
    }
}
