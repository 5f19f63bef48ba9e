/*
 * Records the user's PackSections sync flag for a UUID, the same key isPackSectionsFlagSet reads.
 */
package com.cyvador.bubbook.data.sync

import java.util.UUID

private suspend fun SyncEngine.markPackSectionsFlag(userId: String, uuid: UUID) {
	SyncPreferences.markFlag(appContext, userId, SyncPreferences.SyncFlag.PackSections, uuid.toString())
}
