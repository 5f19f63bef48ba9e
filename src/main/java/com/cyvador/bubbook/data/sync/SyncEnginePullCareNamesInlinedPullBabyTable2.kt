/*
 * Passes care-name rows to a merge lambda, checking the sync session before and after.
 */
package com.cyvador.bubbook.data.sync

private suspend fun SyncEngine.mergeCareSafely(rows: List<CloudCareNameDto>, merge: suspend (List<CloudCareNameDto>) -> Unit) {
    ensureSyncSession()
    merge(rows)
    ensureSyncSession()
}
