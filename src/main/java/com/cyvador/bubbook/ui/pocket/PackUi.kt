/*
 * Holds one immutable snapshot of pack screen state; the defaults describe a screen with no pack,
 * no items, nothing collapsed and a default panel.
 */
package com.cyvador.bubbook.ui.pocket

import com.cyvador.bubbook.data.pack.PackEntity
import com.cyvador.bubbook.data.pack.PackGrouped
import com.cyvador.bubbook.data.pack.PackItemEntity
import java.util.UUID

data class PackUi(
  val pack: PackEntity? = null,
  val babyName: String? = null,
  val items: List<PackItemEntity> = emptyList(),
  val grouped: PackGrouped = PackGrouped(emptyList(), emptyList()),
  val collapsed: Set<UUID> = emptySet(),
  val panel: PackPanel = PackPanel(),
)
