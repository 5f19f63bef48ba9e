/*
 * Keeps one owner id per install in a private SharedPreferences file, together with a flag that
 * says whether the id has never been bound to an auth account. The first call creates a random
 * UUID and sets the flag. Binding replaces the id with the auth user id and drops the flag.
 * Clearing removes both, so the next request creates a new id. Calls that write are synchronized
 * on the object, so two first callers cannot each create a different UUID.
 */
package com.cyvador.bubbook.data.auth

import android.content.Context
import java.util.UUID

/**
 * 本机账号 id：每台设备第一次需要时生成一次，登录后绑到 Auth 用户 id。
 * 首次生成时同时落下纯本机标记（从没绑定过 Auth 账号）。
 *
 * 写入一律 commit：写不进去就显式失败。
 */
object LocalAccount {

    private const val PREFS = "local_account"
    private const val KEY_OWNER = "owner_id"
    private const val KEY_PURE = "pure_local"

    /** 本机账号 id——首次调用即生成落盘，之后恒定。 */
    @Synchronized
    fun ownerId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A blank stored value counts as missing and is replaced with a new id.
        prefs.getString(KEY_OWNER, null)?.let { if (it.isNotBlank()) return it }
        // The id and the flag are written in one commit, so on disk they always agree.
        val fresh = UUID.randomUUID().toString()
        // 新生成的 id 标为纯本机账号。
        check(prefs.edit().putString(KEY_OWNER, fresh).putBoolean(KEY_PURE, true).commit()) {
            "本机账号写入失败"
        }
        return fresh
    }

    /** 本机账号是否还没绑过 Auth 账号。 */
    fun isPureLocal(context: Context): Boolean {
        // On a fresh install, reading the flag first would return the default false.
        ownerId(context) // 先确保已生成——纯本机标记在首次生成时落下才自洽
        return context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_PURE, false)
    }

    /** 把本机账号 id 换成 Auth 用户 id，并清掉纯本机标记。 */
    @Synchronized
    fun bindTo(context: Context, userId: String) {
        // A blank id throws IllegalArgumentException before anything is written, so the stored id
        // and flag stay as they were.
        require(userId.isNotBlank()) { "userId 不能为空" }
        check(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_OWNER, userId).putBoolean(KEY_PURE, false).commit()) {
            "本机账号写入失败"
        }
    }

    /**
     * 钉死本机账号 id（仅供测试），并标为纯本机账号。
     */
    @Synchronized
    internal fun pinOwnerForTest(context: Context, ownerId: String) {
        require(ownerId.isNotBlank()) { "本机账号不能为空" }
        check(context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_OWNER, ownerId).putBoolean(KEY_PURE, true).commit()) {
            "本机账号写入失败"
        }
    }

    /**
     * 注销后清空本机账号 id 与纯本机标记；下次调用 [ownerId] 会重新生成。
     */
    @Synchronized
    fun clearForDeletion(context: Context) {
        // clear removes every key in this preferences file, not only the id and the flag.
        check(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().clear().commit()) {
            "本机账号清除失败"
        }
    }
}
