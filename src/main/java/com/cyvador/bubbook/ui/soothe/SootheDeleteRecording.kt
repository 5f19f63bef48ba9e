/*
 * Marks a recording deleted through the repository's soft delete, on the caller's dispatcher,
 * without catching errors.
 */
package com.cyvador.bubbook.ui.soothe

import com.cyvador.bubbook.data.soothe.SootheRecordingEntity
import com.cyvador.bubbook.data.soothe.SootheRecordingRepository

internal suspend fun SootheDeleteRecording(repo: SootheRecordingRepository, toDelete: SootheRecordingEntity) {
    repo.softDelete(toDelete.id)
}
