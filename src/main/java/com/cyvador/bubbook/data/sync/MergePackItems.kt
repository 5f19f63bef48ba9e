/*
 * Merges cloud pack items one at a time, in list order; an empty list does nothing.
 */
package com.cyvador.bubbook.data.sync

private suspend fun SyncEngine.mergePackItems(items: List<CloudPackItemDto>) {
	for (dto in items) mergePackItem(dto)
}
