/*
 * Exposes supply and diaper draft fields as plain properties whose reads and writes go through to
 * Compose MutableState objects owned by the caller; the class stores no copies, so whoever built
 * it sees every change, and Compose readers of those states recompose on writes.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.data.traces.DiaperRecordData

/**
 * 耗材与尿布记录相关的草稿状态。
 * 属性读写转发到构造时传入的 State。
 */
class SupplyDraft(
    selectedSupplyItemIdState: MutableState<String?>,
    loadedSupplyItemIdState: MutableState<String?>,
    loadedSupplyDeductQtyState: MutableState<Double>,
    supplyOptionsState: MutableState<List<HouseholdSupplyItemEntity>>,
    lastDiaperState: MutableState<DiaperRecordData?>,
    historyReadyState: MutableState<Boolean>,
    diaperListReadyState: MutableState<Boolean>,
    diaperAutoAppliedState: MutableState<Boolean>,
    diaperSizeFilterState: MutableState<String>,
) {
    /**
     * The getValue and setValue imports are what let each property delegate to its MutableState
     * through by.
     */
    var selectedSupplyItemId: String? by selectedSupplyItemIdState
    var loadedSupplyItemId: String? by loadedSupplyItemIdState
    var loadedSupplyDeductQty: Double by loadedSupplyDeductQtyState
    var supplyOptions: List<HouseholdSupplyItemEntity> by supplyOptionsState
    var lastDiaper: DiaperRecordData? by lastDiaperState
    var historyReady: Boolean by historyReadyState
    var diaperListReady: Boolean by diaperListReadyState
    var diaperAutoApplied: Boolean by diaperAutoAppliedState
    var diaperSizeFilter: String by diaperSizeFilterState
}
