/*
 * Checks whether the user's Packs sync flag is recorded for a UUID, keyed by its string form.
 */
package com.cyvador.bubbook.data.sync

import java.util.UUID

private suspend fun SyncEngine.isPacksFlagSet(userId: String, uuid: UUID): Boolean =
	SyncPreferences.isFlag(appContext, userId, SyncPreferences.SyncFlag.Packs, uuid.toString())
