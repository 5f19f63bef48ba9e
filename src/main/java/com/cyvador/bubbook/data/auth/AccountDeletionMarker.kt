/*
 * Keeps one pending user id in its own private SharedPreferences file, so a deletion that stopped
 * before finishing can be detected later. Both writes use commit wrapped in check, so a failed
 * disk write becomes an IllegalStateException.
 */
package com.cyvador.bubbook.data.auth

import android.content.Context
import android.content.SharedPreferences

/**
 * 注销进行中的标记：记下正在注销的 userId，注销全部走完后清除。
 * 写入一律用 commit（写不进去宁可显式失败）。
 */
object AccountDeletionMarker {

    private const val PREFS = "account_deletion"
    /**
     * An empty or blank stored value reads back as null, the same as no pending deletion.
     */
    private const val KEY_PENDING = "pending_user_id"

    /** 还没收尾的注销对应的 userId，没有则 null。 */
    fun pendingUserId(context: Context): String? =
        prefs(context).getString(KEY_PENDING, null)?.ifBlank { null }

    /** 记下注销进行中的 userId；写不进去就抛错。 */
    fun markPending(context: Context, userId: String) {
        check(prefs(context).edit().putString(KEY_PENDING, userId).commit()) {
            "注销标记写入失败"
        }
    }

    /** 清除注销标记；清不掉就抛错。 */
    fun clear(context: Context) {
        check(prefs(context).edit().remove(KEY_PENDING).commit()) {
            "注销标记清除失败"
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
