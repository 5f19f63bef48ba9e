/*
 * Fetches one revision page of pack rows for an account from the cloud, using the table and
 * filters fixed at construction.
 */
package com.cyvador.bubbook.data.sync

class SyncEnginePullPacksBabyTable1(
    private val engine: SyncEngine,
    private val table: String,
    private val where: List<BackendFilter>
) {
    suspend operator fun invoke(accountId: Long, lastRevision: Long): List<CloudPackDto> {
        engine.ensureSyncSession()
        val response = engine.cloud.selectRevisionPage(table, accountId, lastRevision, 500L, where)
        // The `also` block re-checks the sync session after decoding, then returns the decoded
        // list unchanged.
        return engine.cloud.codec.decode<List<CloudPackDto>>(response).also {
            engine.ensureSyncSession()
        }
    }
}
