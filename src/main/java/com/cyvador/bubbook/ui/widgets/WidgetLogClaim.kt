/*
 * Runs inside a preferences edit to consume a pending widget confirmation, and reports through
 * claimed whether this call took it.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Claims the pending widget confirmation only if its id matches and it has not expired yet.
 */
private class WidgetLogClaim(
    val kind: String,
    val confirmationId: String,
    val claimed: kotlin.jvm.internal.Ref.BooleanRef,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        val pending = readWidgetPending(prefs, kind)
        // A missing pending entry never matches, because confirmationId is non-null, so the
        // checkNotNull below cannot fail.
        if (confirmationId != pending?.id) return
        if (System.currentTimeMillis() >= checkNotNull(pending).untilMs) return
        // Clearing the entry means a repeated call with the same id returns early.
        prefs.clearPending(kind)
        claimed.element = true
    }
}
