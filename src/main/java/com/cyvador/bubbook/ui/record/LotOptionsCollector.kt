/*
 * Serves as the collector for a milk-lot flow: each emitted list goes through
 * MilkInventoryLogic.pickLots with the currently selected lot, and the result lands on the bottle
 * draft.
 */
package com.cyvador.bubbook.ui.record

import com.cyvador.bubbook.data.inventory.MilkInventoryLogic
import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity
import com.cyvador.bubbook.data.inventory.MilkInventoryRepository

import java.util.UUID

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * 将收到的奶批列表连同已选批次一起挑选后写入 [bottle]，并标记批次列表已就绪。
 */
internal class LotOptionsCollector(
    private val bottle: BottleDraft,
    private val lotRepo: MilkInventoryRepository,
) : FlowCollector<List<MilkInventoryLotEntity>> {
    override suspend fun emit(value: List<MilkInventoryLotEntity>) {
        val selectedLot =
            bottle.selectedLotId?.let { id ->
                try {
                    lotRepo.getById(UUID.fromString(id))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
        bottle.lotOptions = MilkInventoryLogic.pickLots(value, selectedLot)
        // Raised on every emission, including an empty list.
        bottle.lotListReady = true
    }
}
