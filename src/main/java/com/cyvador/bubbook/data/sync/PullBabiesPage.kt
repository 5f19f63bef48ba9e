/*
 * Fetches one revision page of cloud baby rows, at most 500, for the given table and filter.
 */
package com.cyvador.bubbook.data.sync

private class PullBabiesPage(
    private val engine: SyncEngine,
    private val table: String,
    private val where: List<Any>
) {
    suspend operator fun invoke(needSince: Long, after: Long): List<CloudBabyDto> {
        engine.ensureSyncSession()
        val json = engine.cloud.selectRevisionPage(table, needSince, after, 500L, where)
        val list = engine.cloud.codec.decode<List<CloudBabyDto>>(json)
        // Re-checks the session after the network call and decoding, before the page is returned.
        engine.ensureSyncSession()
        return list
    }
}
