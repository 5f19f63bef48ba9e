/*
 * Fetches a table's cloud revision page with a fixed 500 argument and decodes it to List<T>
 * through the backend codec.
 */
package com.cyvador.bubbook.data.sync

import kotlin.reflect.typeOf

private suspend inline fun <reified T> SyncEngine.pullBabyTableInlinedPullTableDefault1(table: String, where: SqlWhere, lastRev: Long, mergedMax: Long): List<T> {
    ensureSyncSession()
    val backend = cloud
    val rawRows = cloud.selectRevisionPage(table, lastRev, mergedMax, 500L, where)
    val rows = backend.codec.decode(typeOf<List<T>>(), rawRows) as List<T>
    // The session is checked again after the suspending fetch and decode.
    ensureSyncSession()
    return rows
}
