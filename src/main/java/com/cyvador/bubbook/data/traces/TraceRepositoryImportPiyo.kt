/*
 * Writes the batch of imported rows through the repository's DAO in one call.
 */
package com.cyvador.bubbook.data.traces

/** Inserts the imported Piyo rows. */
internal suspend fun TraceRepository.importPiyo(rows: List<TraceEntity>) {
    dao.insertAll(rows)
}
