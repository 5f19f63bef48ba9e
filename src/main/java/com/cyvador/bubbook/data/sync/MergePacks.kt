/*
 * Merges cloud packs sequentially, finishing each before the next; an empty list does nothing.
 */
package com.cyvador.bubbook.data.sync

private suspend fun SyncEngine.mergePacks(items: List<CloudPackDto>) {
	for (dto in items) mergePack(dto)
}
