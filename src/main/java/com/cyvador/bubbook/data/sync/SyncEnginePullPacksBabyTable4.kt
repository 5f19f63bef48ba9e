/*
 * Hands pulled packs to the merge callback given at construction, checking the sync session before
 * and after the merge.
 */
package com.cyvador.bubbook.data.sync

class SyncEnginePullPacksBabyTable4(
    private val engine: SyncEngine,
    private val merge: suspend (List<CloudPackDto>) -> Unit
) {
    suspend operator fun invoke(packs: List<CloudPackDto>) {
        engine.ensureSyncSession()
        merge(packs)
        engine.ensureSyncSession()
    }
}
