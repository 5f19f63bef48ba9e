/*
 * Reads one revision page of reminder rules from the given cloud table, filtered by the where
 * clauses, and decodes it into DTOs.
 */
package com.cyvador.bubbook.data.sync

import kotlin.reflect.typeOf

// Fetches one page (up to 500 rows) of reminder rules, ensuring the sync session before and after the request.
private suspend fun SyncEngine.pullReminderRulePage(
	table: String,
	where: List<String>,
	cursor: Long,
	now: Long,
): List<CloudReminderRuleDto> {
	ensureSyncSession()
	// Holding cloud in a local makes both the fetch and the decode use the same client.
	val c = cloud
	val raw = c.selectRevisionPage(table, cursor, now, 500L, where)
	// typeOf keeps the List element type, so the codec decodes each row as a CloudReminderRuleDto.
	val rows = c.codec.decode(typeOf<List<CloudReminderRuleDto>>(), raw) as List<CloudReminderRuleDto>
	ensureSyncSession()
	return rows
}
