/*
 * Groups a baby, a selection, an optional error, a time value and milk lots into one value.
 */
package com.cyvador.bubbook.ui.inventory

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity

/**
 * Private to this file; as a data class, equality compares all five fields.
 */
internal data class InventoryBase(
    val current: BabyEntity?,
    val selected: String,
    val err: String?,
    val now: Long,
    val lots: List<MilkInventoryLotEntity>
)
