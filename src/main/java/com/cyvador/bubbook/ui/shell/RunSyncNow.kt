/*
 * Runs one immediate sync through the engine, returning its Boolean result.
 */
package com.cyvador.bubbook.ui.shell

import com.cyvador.bubbook.data.sync.SyncEngine

internal suspend fun runSyncNow(syncEngine: SyncEngine): Boolean = syncEngine.syncNow()
