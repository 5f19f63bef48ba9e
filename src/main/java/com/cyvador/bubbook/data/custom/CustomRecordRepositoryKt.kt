/*
 * Maps a checked draft to a database entity and turns tagOptions into JSON through
 * encodeTagOptions.
 */
package com.cyvador.bubbook.data.custom

import java.util.UUID

/**
 * deleted is always false here, so marking a row deleted has to use copy on an existing entity, as
 * softDelete does.
 */
internal fun CustomTypeDraft.toEntity(
    id: UUID,
    babyId: UUID,
    sortOrder: Int,
    createdAt: Long,
    updatedAt: Long,
    dirty: Boolean
): CustomRecordTypeEntity = CustomRecordTypeEntity(
    id = id,
    babyId = babyId,
    name = name,
    icon = icon,
    color = color,
    measure = measure,
    numberTitle = numberTitle,
    numberUnit = numberUnit,
    tagTitle = tagTitle,
    tagOptionsJson = encodeTagOptions(tagOptions),
    hasNote = hasNote,
    sortOrder = sortOrder,
    deleted = false,
    dirty = dirty,
    createdAt = createdAt,
    updatedAt = updatedAt
)
