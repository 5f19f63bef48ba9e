/*
 * Persists two flags in private SharedPreferences so the app can tell an expired session from a
 * deliberate sign-out. Sign-in and intentional sign-out clear the expired flag. onNotAuthenticated
 * turns a recorded sign-in into an expired flag that stays set, and isExpired reads that flag.
 */
package com.cyvador.bubbook.data.auth

import android.content.Context
import android.content.SharedPreferences

object SessionExpiryNotice {
    private const val PREFS = "session_expiry_notice"
    private const val KEY_WAS_SIGNED_IN = "was_signed_in"
    private const val KEY_EXPIRED = "expired"

    @Synchronized
    fun markSignedIn(context: Context) {
        // commit writes synchronously, so the flags are stored before the method returns.
        prefs(context).edit()
            .putBoolean(KEY_WAS_SIGNED_IN, true)
            .putBoolean(KEY_EXPIRED, false)
            .commit()
    }

    @Synchronized
    fun markIntentionalSignOut(context: Context) {
        prefs(context).edit()
            .putBoolean(KEY_WAS_SIGNED_IN, false)
            .putBoolean(KEY_EXPIRED, false)
            .commit()
    }

    @Synchronized
    fun onNotAuthenticated(context: Context): Boolean {
        val prefs = prefs(context)
        // For example, was_signed_in=true returns true and leaves expired=true, so a repeat call
        // also returns true until the next sign-in or sign-out.
        val shouldPrompt = prefs.getBoolean(KEY_WAS_SIGNED_IN, false) ||
            prefs.getBoolean(KEY_EXPIRED, false)
        if (shouldPrompt) {
            prefs.edit()
                .putBoolean(KEY_WAS_SIGNED_IN, false)
                .putBoolean(KEY_EXPIRED, true)
                .commit()
        }
        return shouldPrompt
    }

    fun isExpired(context: Context): Boolean =
        prefs(context).getBoolean(KEY_EXPIRED, false)

    @Synchronized
    internal fun clearForTest(context: Context) {
        prefs(context).edit().clear().commit()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
