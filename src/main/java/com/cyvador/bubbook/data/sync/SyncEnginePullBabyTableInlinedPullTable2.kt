/*
 * Runs a caller-supplied merge on pulled rows between two sync-session checks.
 */
package com.cyvador.bubbook.data.sync

private suspend fun <T> SyncEngine.mergeBabySafely(rows: List<T>, merge: suspend (List<T>) -> Unit) {
    ensureSyncSession()
    merge(rows)
    ensureSyncSession()
}
