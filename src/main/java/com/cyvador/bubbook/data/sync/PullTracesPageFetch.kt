/*
 * Fetches one revision page of trace rows from the given table and decodes it into CloudTraceDto
 * objects, calling ensureSyncSession before the request and after decoding.
 */
package com.cyvador.bubbook.data.sync

import kotlin.reflect.typeOf

private class PullTracesPageFetch(private val engine: SyncEngine, private val table: String,
    private val where: List<Any?>) : suspend (Long, Long) -> List<CloudTraceDto> {
    override suspend operator fun invoke(after: Long, upTo: Long): List<CloudTraceDto> {
        engine.ensureSyncSession()
        val json = engine.cloud.selectRevisionPage(
            table,
            after,
            upTo,
            500L,
            where,
        )
        @Suppress("UNCHECKED_CAST")
        val rows = engine.cloud.codec.decode(typeOf<List<CloudTraceDto>>(), json) as List<CloudTraceDto>
        engine.ensureSyncSession()
        return rows
    }
}
