/*
 * Records whether the user accepted the legal terms in a private SharedPreferences file. Reads are
 * synchronous and return false until accept runs.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context

/**
 * 首次启动「隐私政策 + 用户协议」接受状态，存于同步 SharedPreferences。
 */
object LegalConsentStore {

    private const val PREFS = "legal_consent"
    private const val KEY = "accepted"

    fun accepted(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY, false)

    fun accept(context: Context) {
        // apply updates memory at once and writes to disk in the background, so accepted returns
        // true right away.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY, true)
            .apply()
    }

    /** 测试用：同步清空接受状态。 */
    @androidx.annotation.VisibleForTesting
    internal fun clearForTest(context: Context) {
        // commit blocks until the clear is on disk, unlike accept.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .commit()
    }
}
