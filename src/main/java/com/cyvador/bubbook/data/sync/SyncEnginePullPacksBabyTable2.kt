/*
 * Passes a batch of pulled packs to the injected merge callback, with a sync-session check on
 * either side of it.
 */
package com.cyvador.bubbook.data.sync

class SyncEnginePullPacksBabyTable2(
    private val engine: SyncEngine,
    private val merge: suspend (List<CloudPackDto>) -> Unit
) {
    suspend operator fun invoke(packs: List<CloudPackDto>) {
        engine.ensureSyncSession()
        merge(packs)
        engine.ensureSyncSession()
    }
}
