/*
 * Records the user's Packs sync flag for a UUID, the same key isPacksFlagSet reads.
 */
package com.cyvador.bubbook.data.sync

import java.util.UUID

private suspend fun SyncEngine.markPacksFlag(userId: String, uuid: UUID) {
	SyncPreferences.markFlag(appContext, userId, SyncPreferences.SyncFlag.Packs, uuid.toString())
}
