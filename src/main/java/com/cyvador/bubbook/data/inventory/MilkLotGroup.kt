/*
 * Pairs a storage location string with a list of milk inventory lots.
 */
package com.cyvador.bubbook.data.inventory

data class MilkLotGroup(
    val location: String,
    val lots: List<MilkInventoryLotEntity>,
)
