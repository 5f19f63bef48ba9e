/*
 * Reads one revision page of a cloud table and decodes it with the backend codec, between two
 * sync-session checks.
 */
package com.cyvador.bubbook.data.sync

import kotlin.reflect.typeOf

private suspend inline fun <reified T> SyncEngine.pullBabyTableInlined(table: String, where: SqlWhere, lastRev: Long, mergedMax: Long): List<T> {
    ensureSyncSession()
    val backend = cloud
    val rawRows = cloud.selectRevisionPage(table, lastRev, mergedMax, 500L, where)
    // Reified T lets typeOf describe the full List<T> type.
    val rows = backend.codec.decode(typeOf<List<T>>(), rawRows) as List<T>
    ensureSyncSession()
    return rows
}
