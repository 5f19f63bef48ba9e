/*
 * Builds the typed preference keys for one widget log from a type prefix, so logs of different
 * types can share one preferences store without their names clashing. The key type (string, long
 * or int) fixes what each entry can hold.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * DataStore keys for one widget log, each name prefixed with [type].
 *
 * Keys:
 *  - confirm_* : the confirm bubble, shown until [until].
 *  - warn_until_ms : end time of a short warning.
 *  - pending_* : the pending press, expired by [pendingUntil].
 */
internal class LogKeys(type: String) {
    val traceId = stringPreferencesKey("${type}_confirm_trace_id")
    val updatedAt = longPreferencesKey("${type}_confirm_updated_at")
    val headline = stringPreferencesKey("${type}_confirm_headline")
    val detail = stringPreferencesKey("${type}_confirm_detail")
    val until = longPreferencesKey("${type}_confirm_until_ms")
    /** Baby the confirmed entry belongs to. */
    val confirmBaby = stringPreferencesKey("${type}_confirm_baby")
    /**
     * Unlike the confirm group, the warning stores no text, only this single long value.
     */
    val warn = longPreferencesKey("${type}_warn_until_ms")
    /** The pending-press marker. */
    val pendingId = stringPreferencesKey("${type}_pending_id")
    val pendingBaby = stringPreferencesKey("${type}_pending_baby")
    val pendingBase = stringPreferencesKey("${type}_pending_base")
    val pendingType = stringPreferencesKey("${type}_pending_type")
    /**
     * This is the only Int key in the class; every other entry is a string or a long.
     */
    val pendingMl = intPreferencesKey("${type}_pending_ml")
    val pendingUntil = longPreferencesKey("${type}_pending_until_ms")
}
