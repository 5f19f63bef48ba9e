/*
 * Deletes the signed-in account and then empties every local store, all as one block that cannot
 * be cancelled and that holds the sync engine's exclusive lock, so no pull or push can run in
 * between. The deletion marker is cleared last, only after every earlier step has returned. A
 * separate call then restarts the app from its launcher activity in a fresh task.
 */
package com.cyvador.bubbook.data.auth

import android.content.Context
import android.content.Intent
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.data.sync.SyncPreferences
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * 注销账号：删除账号，再把本机数据全部清空。
 */
object AccountDeletion {

    /**
     * 整段不可取消，并在同步互斥锁内执行，和云端拉取／推送用同一把锁：
     * 先删账号，再依次清空本机各处数据，最后清除注销标记。
     */
    internal suspend fun deleteAndWipe(
        context: Context,
        deleteAccount: suspend (Context) -> Unit = { AuthRepository().deleteAccount(it) },
    ) {
        val appContext = context.applicationContext
        // If the caller's scope is cancelled, the remaining steps still run, so the process never
        // stops halfway with the account deleted but local data left behind.
        withContext(NonCancellable) {
            SyncEngine.get(appContext).withExclusiveSync {
                // If this call throws, no local data is cleared and the marker stays set. Tests
                // can pass a stub in place of the default repository call.
                deleteAccount(appContext)
                MembershipStore.clearAll(appContext)
                BabyDataStore.clearSessionLocalState(appContext)
                SyncPreferences.clearAll(appContext)
                BabyDatabase.wipeLocal(appContext)
                // 本机账号 id 一并清空，下次使用时重新生成。
                LocalAccount.clearForDeletion(appContext)
                // 收尾：清除注销标记。
                AccountDeletionMarker.clear(appContext)
            }
        }
    }

    /**
     * 整个进程退场并立刻从启动页重开。
     */
    fun restartApp(context: Context) {
        val appContext = context.applicationContext
        // The launcher component is wrapped in a restart-task intent, which clears the current
        // task. If there is no launch intent, this throws an IllegalStateException.
        val intent = appContext.packageManager
            .getLaunchIntentForPackage(appContext.packageName)
            ?.component
            ?.let(Intent::makeRestartActivityTask)
            ?: error("找不到启动页")
        appContext.startActivity(intent)
        // The process exits right after the relaunch request, so nothing this process still holds
        // in memory carries over into the restarted app.
        Runtime.getRuntime().exit(0)
    }
}
