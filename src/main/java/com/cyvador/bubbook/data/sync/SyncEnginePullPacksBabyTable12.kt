/*
 * Hands a batch of pulled pack items to the merge callback given at construction, checking the
 * sync session before and after it.
 */
package com.cyvador.bubbook.data.sync

class SyncEnginePullPacksBabyTable12(
    private val engine: SyncEngine,
    private val merge: suspend (List<CloudPackItemDto>) -> Unit
) {
    suspend operator fun invoke(packItems: List<CloudPackItemDto>) {
        engine.ensureSyncSession()
        merge(packItems)
        engine.ensureSyncSession()
    }
}
