/*
 * Wraps the given merge lambda with a sync-session check before and after it.
 */
package com.cyvador.bubbook.data.sync

private suspend fun <T> SyncEngine.mergeTableSafely(rows: List<T>, merge: suspend (List<T>) -> Unit) {
    ensureSyncSession()
    merge(rows)
    ensureSyncSession()
}
