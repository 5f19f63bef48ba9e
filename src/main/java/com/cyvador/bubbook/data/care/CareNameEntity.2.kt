/*
 * Builds a deterministic name-based UUID, so identical baby, kind and name always give the same
 * id.
 */
package com.cyvador.bubbook.data.care

import java.util.UUID

internal fun careNameId(babyId: UUID, kind: String, name: String): UUID =
    UUID.nameUUIDFromBytes("$babyId:$kind:$name".toByteArray(Charsets.UTF_8))
