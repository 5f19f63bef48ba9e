/*
 * Pack screen state: an optional baby name, the packs, each pack's summary line keyed by id, and
 * two optional pack ids.
 */
package com.cyvador.bubbook.ui.pocket

import com.cyvador.bubbook.data.pack.PackEntity
import java.util.UUID

data class PacksUi(
    val babyName: String? = null,
    val packs: List<PackEntity> = emptyList(),
    val subs: Map<UUID, String> = emptyMap(),
    val iconPackId: UUID? = null,
    val deletingId: UUID? = null,
)
