/*
 * Checks whether the user's PackSections sync flag is recorded for a UUID, keyed by its string
 * form.
 */
package com.cyvador.bubbook.data.sync

import java.util.UUID

private suspend fun SyncEngine.isPackSectionsFlagSet(userId: String, uuid: UUID): Boolean =
	SyncPreferences.isFlag(appContext, userId, SyncPreferences.SyncFlag.PackSections, uuid.toString())
