/*
 * Holds one immutable snapshot of the inventory screen: hero chip totals, the chosen tab and
 * status filter, grouped milk lots, supply lists by category, the owner flag and per-tab
 * sub-filters. Updates go through copy(), which replaces only the fields it names.
 */
package com.cyvador.bubbook.ui.inventory

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.data.inventory.MilkLotGroup
import java.util.UUID

/**
 * The default for now is read once, when the object is built, and copy() keeps that value unless a
 * new one is passed.
 */
data class InventoryUiState(
  val baby: BabyEntity? = null,
  val noBaby: Boolean = false,
  // hero chip 数据
  val bagCount: Int = 0,
  val diaperQty: Double = 0.0,
  val diaperDays: Int? = null,
  val formulaName: String = "",
  val formulaHeroGrams: Double = 0.0,
  val tab: InventoryTab = InventoryTab.MILK,
  val filter: String = "available",
  val milkGroups: List<MilkLotGroup> = emptyList(),
  val diapers: List<HouseholdSupplyItemEntity> = emptyList(),
  val formulas: List<HouseholdSupplyItemEntity> = emptyList(),
  val others: List<HouseholdSupplyItemEntity> = emptyList(),
  val now: Long = System.currentTimeMillis(),
  val error: String? = null,
  val fridgeTtlDays: Int = 4,
  // 角色
  val isOwner: Boolean = false,
  // 每 tab 子筛选（"__all__" 表示不筛选）
  val diaperSizeFilter: String = "__all__",
  val diaperPacks: Map<UUID, Int> = emptyMap(),
  val formulaStageFilter: String = "__all__"
)
