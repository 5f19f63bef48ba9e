/*
 * Waits two seconds, then nulls the update toast so it disappears.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearUpdateToastAfterDelay(updateToast: MutableState<String?>) {
    delay(2000L)
    updateToast.value = null
}
