/*
 * Fetches one revision page of supply rows from the given cloud table and decodes the JSON into
 * DTOs, calling ensureSyncSession before the request and again after decoding.
 */
package com.cyvador.bubbook.data.sync

import kotlin.reflect.typeOf

private class PullSuppliesPageFetch(private val engine: SyncEngine, private val table: String,
    private val where: List<Any?>) : suspend (Long, Long) -> List<CloudHouseholdSupplyDto> {
    override suspend operator fun invoke(after: Long, upTo: Long): List<CloudHouseholdSupplyDto> {
        engine.ensureSyncSession()
        val json = engine.cloud.selectRevisionPage(
            table,
            after,
            upTo,
            500L,
            where,
        )
        @Suppress("UNCHECKED_CAST")
        val rows = engine.cloud.codec.decode(typeOf<List<CloudHouseholdSupplyDto>>(), json) as List<CloudHouseholdSupplyDto>
        engine.ensureSyncSession()
        return rows
    }
}
