/*
 * Parses id as a UUID, which throws on a malformed string, then soft-deletes that record through
 * the repository.
 */
package com.cyvador.bubbook.ui.custom

import com.cyvador.bubbook.data.custom.CustomRecordRepository
import java.util.UUID

/** 软删自定义类型。 */
internal suspend fun softDeleteCustomType(repository: CustomRecordRepository, id: String) {
    repository.softDelete(UUID.fromString(id))
}
