/*
 * Fetches the latest release off the main thread and publishes it to availableUpdate only when
 * isNewerRelease accepts it against 896 and updates are not dismissed.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.runtime.MutableState
import com.cyvador.bubbook.data.update.LatestRelease
import com.cyvador.bubbook.data.update.UpdateRepository
import com.cyvador.bubbook.data.update.isNewerRelease
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkLatestUpdate(
    updateDismissed: MutableState<Boolean>,
    availableUpdate: MutableState<LatestRelease?>,
) {
    val latest = try {
        withContext(Dispatchers.IO) { UpdateRepository.fetchLatest() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    } ?: return
    if (isNewerRelease(latest, 896)) {
        if (!updateDismissed.value) {
            availableUpdate.value = latest
        }
    }
}
