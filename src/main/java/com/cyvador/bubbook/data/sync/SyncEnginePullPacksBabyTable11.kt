/*
 * Fetches one revision page of pack-item rows for an account and decodes it, with the table and
 * filters fixed at construction.
 */
package com.cyvador.bubbook.data.sync

class SyncEnginePullPacksBabyTable11(
    private val engine: SyncEngine,
    private val table: String,
    private val where: List<BackendFilter>
) {
    suspend operator fun invoke(accountId: Long, lastRevision: Long): List<CloudPackItemDto> {
        engine.ensureSyncSession()
        val response = engine.cloud.selectRevisionPage(table, accountId, lastRevision, 500L, where)
        // After decoding, `also` re-checks the sync session and leaves the returned list
        // untouched.
        return engine.cloud.codec.decode<List<CloudPackItemDto>>(response).also {
            engine.ensureSyncSession()
        }
    }
}
