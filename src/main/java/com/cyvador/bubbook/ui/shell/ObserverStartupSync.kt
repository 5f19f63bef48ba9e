/*
 * Runs the background sync on the IO dispatcher, then triggers install telemetry once the sync
 * returns, sometimes waiting one frame first.
 */
package com.cyvador.bubbook.ui.shell

import android.content.Context
import androidx.compose.runtime.withFrameNanos
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.data.telemetry.InstallTelemetry
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun observerStartupSync(
    deferFirstSync: AtomicBoolean,
    context: Context,
    syncEngine: SyncEngine,
) {
    // getAndSet clears the flag atomically, so at most one call ever waits for a frame.
    if (deferFirstSync.getAndSet(false)) {
        // Let one frame pass before the first background sync.
        withFrameNanos { }
    }
    withContext(Dispatchers.IO) {
        runBackgroundSync(syncEngine)
    }
    InstallTelemetry.trigger(context)
}
