/*
 * Pulls a revision page like the generic pull, but always decodes it as CloudCareNameDto rows.
 */
package com.cyvador.bubbook.data.sync

import kotlin.reflect.typeOf

private suspend fun SyncEngine.pullBabyTableInlined(table: String, where: SqlWhere, lastRev: Long, mergedMax: Long): List<CloudCareNameDto> {
    ensureSyncSession()
    val backend = cloud
    val rawRows = cloud.selectRevisionPage(table, lastRev, mergedMax, 500L, where)
    val rows = backend.codec.decode(typeOf<List<CloudCareNameDto>>(), rawRows) as List<CloudCareNameDto>
    // Rows are returned only after this check, which follows the suspending fetch.
    ensureSyncSession()
    return rows
}
