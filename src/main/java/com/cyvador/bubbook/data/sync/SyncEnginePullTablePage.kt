/*
 * Generic form of the per-table page fetch, where the element type T chosen by the caller drives
 * the JSON decode.
 */
package com.cyvador.bubbook.data.sync

import kotlin.reflect.typeOf

// Fetches one revision page of a table, checking the sync session before and after.
private suspend inline fun <reified T> SyncEngine.pullTablePage(table: String, where: List<Any?>,
    after: Long, upTo: Long): List<T> {
    ensureSyncSession()
    val json = cloud.selectRevisionPage(
        table,
        after,
        upTo,
        500L,
        where,
    )
    @Suppress("UNCHECKED_CAST")
    val rows = cloud.codec.decode(typeOf<List<T>>(), json) as List<T>
    ensureSyncSession()
    return rows
}
