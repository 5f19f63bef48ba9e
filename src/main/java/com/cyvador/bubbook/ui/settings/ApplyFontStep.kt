/*
 * Saves the chosen font step through AppearanceStore; being private, it is callable only within
 * this file.
 */
package com.cyvador.bubbook.ui.settings

import android.content.Context
import com.cyvador.bubbook.data.datastore.AppearanceStore
import com.cyvador.bubbook.data.datastore.FontStep

internal suspend fun applyFontStep(context: Context, step: FontStep) {
    AppearanceStore.setFontStep(context, step)
}
