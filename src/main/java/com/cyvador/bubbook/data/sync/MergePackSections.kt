/*
 * Merges cloud pack sections one at a time, in list order; an empty list does nothing.
 */
package com.cyvador.bubbook.data.sync

private suspend fun SyncEngine.mergePackSections(items: List<CloudPackSectionDto>) {
	for (dto in items) mergePackSection(dto)
}
