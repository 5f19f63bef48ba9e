/*
 * Requests one revision page for an account from lastRevision on, using the stored table and
 * filters, and decodes it into pack rows.
 */
package com.cyvador.bubbook.data.sync

class SyncEnginePullPacksBabyTable3(
    private val engine: SyncEngine,
    private val table: String,
    private val where: List<BackendFilter>
) {
    suspend operator fun invoke(accountId: Long, lastRevision: Long): List<CloudPackDto> {
        engine.ensureSyncSession()
        val response = engine.cloud.selectRevisionPage(table, accountId, lastRevision, 500L, where)
        // The session is checked again only once decoding has finished, and the decoded list is
        // still returned as is.
        return engine.cloud.codec.decode<List<CloudPackDto>>(response).also {
            engine.ensureSyncSession()
        }
    }
}
