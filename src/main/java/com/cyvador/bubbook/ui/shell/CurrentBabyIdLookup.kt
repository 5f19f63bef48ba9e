/*
 * Callable wrapper that reads the current baby id from BabyDataStore; the result may be null.
 */
package com.cyvador.bubbook.ui.shell

import android.content.Context
import com.cyvador.bubbook.data.datastore.BabyDataStore

private class CurrentBabyIdLookup(
    private val context: Context,
) {
    suspend operator fun invoke(): String? = BabyDataStore.getCurrentBabyId(context)
}
