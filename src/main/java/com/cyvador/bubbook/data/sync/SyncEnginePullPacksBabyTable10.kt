/*
 * Passes pulled pack items to the injected merge callback, checking the sync session both before
 * the merge and after it.
 */
package com.cyvador.bubbook.data.sync

class SyncEnginePullPacksBabyTable10(
    private val engine: SyncEngine,
    private val merge: suspend (List<CloudPackItemDto>) -> Unit
) {
    suspend operator fun invoke(packItems: List<CloudPackItemDto>) {
        engine.ensureSyncSession()
        merge(packItems)
        engine.ensureSyncSession()
    }
}
