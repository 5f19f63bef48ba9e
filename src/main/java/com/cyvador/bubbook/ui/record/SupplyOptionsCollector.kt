/*
 * Collects household supply lists: each emission is filtered by usedIn, and the selected item is
 * fetched by id and prepended when filtering dropped it. The result is written to the supply
 * draft, and the formula or diaper ready flags are raised as requested.
 */
package com.cyvador.bubbook.ui.record

import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.data.inventory.HouseholdSupplyRepository

import java.util.UUID

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * 将补货清单按用途过滤后写入 [supply]，并拉起对应的就绪标志。
 *
 * 若已选项目不在过滤结果中，会把它放到列表最前面，保证当前选择仍可显示。
 *
 * @param supply       补货/尿布状态
 * @param wantFormula 为真时标记配方奶列表已就绪
 * @param bottle      瓶装状态
 * @param wantDiaper  为真时标记尿布列表已就绪
 * @param usedIn      用于过滤的用途
 * @param supplyRepo 用于回填已选项目
 */
class SupplyOptionsCollector(
    private val supply: SupplyDraft,
    private val wantFormula: Boolean,
    private val bottle: BottleDraft,
    private val wantDiaper: Boolean,
    private val usedIn: String,
    private val supplyRepo: HouseholdSupplyRepository,
) : FlowCollector<List<HouseholdSupplyItemEntity>> {
    override suspend fun emit(value: List<HouseholdSupplyItemEntity>) {
        var list = value.filter { it.usedIn == usedIn }
        val selectedItem =
            supply.selectedSupplyItemId?.let { id ->
                try {
                    supplyRepo.getById(UUID.fromString(id))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
        // Matching by id keeps a selected item that is already present from being duplicated, so
        // filtered [A, B] with selected C becomes [C, A, B].
        if (selectedItem != null && list.none { it.id == selectedItem.id }) {
            list = listOf(selectedItem) + list
        }
        supply.supplyOptions = list
        if (wantFormula) bottle.formulaListReady = true
        if (wantDiaper) supply.diaperListReady = true
    }
}
