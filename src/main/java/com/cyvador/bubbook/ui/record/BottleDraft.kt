/*
 * Keeps the bottle-feeding form draft as read-write properties, each delegating to a Compose state
 * object the caller supplies. Reads and writes pass straight to those states, so the caller keeps
 * ownership and any composable reading them recomposes on change. Only editPrepared is created
 * inside the class, so its value belongs to one draft instance.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity
import com.cyvador.bubbook.data.traces.BottleRecordData

/** 瓶喂表单草稿；各字段委托给外部传入的 Compose 状态 */
class BottleDraft(
    presetState: MutableState<String>,
    customSelectedState: MutableState<Boolean>,
    customNameState: MutableState<String>,
    amountMlState: MutableIntState,
    preparedMlState: MutableIntState,
    bottleCardAppliedState: MutableState<Boolean>,
    preparedFollowsAmountState: MutableState<Boolean>,
    legacyWholeScoopPendingState: MutableState<Boolean>,
    pumpLeftMlState: MutableIntState,
    pumpRightMlState: MutableIntState,
    pumpAddInventoryState: MutableState<Boolean>,
    pumpLocationState: MutableState<String>,
    pumpLocationAppliedState: MutableState<Boolean>,
    loadedPumpLotIdState: MutableState<String?>,
    loadedPumpLotLocationState: MutableState<String?>,
    selectedLotIdState: MutableState<String?>,
    loadedLotIdState: MutableState<String?>,
    loadedLotAmountState: MutableIntState,
    lotOptionsState: MutableState<List<MilkInventoryLotEntity>>,
    lastBottleState: MutableState<BottleRecordData?>,
    formulaListReadyState: MutableState<Boolean>,
    lotListReadyState: MutableState<Boolean>,
    formulaAutoAppliedState: MutableState<Boolean>,
    lotAutoAppliedState: MutableState<Boolean>,
    preparedExpandedState: MutableState<Boolean>,
    endExpandedState: MutableState<Boolean>,
    pumpAmountsAppliedState: MutableState<Boolean>,
) {
    /**
     * Every property from here to pumpAmountsApplied is a by-delegate over the matching
     * constructor argument, so two drafts built on the same state objects see each other's writes.
     */
    var bottlePreset by presetState
    var customSelected by customSelectedState
    var customName by customNameState
    /**
     * Int fields delegate to MutableIntState, which stores a primitive int, so reads and writes do
     * not box the value.
     */
    var amountMl by amountMlState
    var preparedMl by preparedMlState
    var bottleCardApplied by bottleCardAppliedState
    var preparedFollowsAmount by preparedFollowsAmountState
    var legacyWholeScoopPending by legacyWholeScoopPendingState
    var pumpLeftMl by pumpLeftMlState
    var pumpRightMl by pumpRightMlState
    var pumpAddInventory by pumpAddInventoryState
    var pumpLocation by pumpLocationState
    var pumpLocationApplied by pumpLocationAppliedState
    var loadedPumpLotId by loadedPumpLotIdState
    var loadedPumpLotLocation by loadedPumpLotLocationState
    var selectedLotId by selectedLotIdState
    var loadedLotId by loadedLotIdState
    var loadedLotAmount by loadedLotAmountState
    /**
     * The state changes only when a new list is assigned, because the read-only List type cannot
     * be changed in place through this property.
     */
    var lotOptions by lotOptionsState
    var lastBottle by lastBottleState
    var formulaListReady by formulaListReadyState
    var lotListReady by lotListReadyState
    var formulaAutoApplied by formulaAutoAppliedState
    var lotAutoApplied by lotAutoAppliedState
    var preparedExpanded by preparedExpandedState
    var endExpanded by endExpandedState
    var pumpAmountsApplied by pumpAmountsAppliedState
    /**
     * Starts false for every new draft and is not shared with any outside state.
     */
    var editPrepared by mutableStateOf(false)
}
