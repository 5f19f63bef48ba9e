/*
 * Writes the reduce-motion flag to AppearanceStore, suspending until the store call returns.
 */
package com.cyvador.bubbook.ui.settings

import android.content.Context
import com.cyvador.bubbook.data.datastore.AppearanceStore

internal suspend fun applyReduceMotion(context: Context, next: Boolean) {
    AppearanceStore.setReduceMotion(context, next)
}
