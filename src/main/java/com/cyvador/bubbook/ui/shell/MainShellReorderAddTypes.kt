/*
 * Packs the reorderAddTypes call into a two-argument function object. It captures the coroutine
 * scope, Compose state holders, ordering mutex and context once, so callers pass only fromKindId
 * and overKindId.
 */
package com.cyvador.bubbook.ui.shell

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal class MainShellReorderAddTypes(
    private val scope: CoroutineScope,
    private val currentUserId: State<String?>,
    private val currentBabyId: State<String>,
    private val sheetOrder: MutableState<List<String>?>,
    private val orderMutex: Mutex,
    private val context: Context,
    private val customTypes: State<List<CustomRecordTypeEntity>>,
) : (String, String) -> Unit {
    /**
     * The State holders themselves are forwarded, not their values, so nothing is snapshotted when
     * this object is built, and every call shares the same mutex and sheetOrder.
     */
    override fun invoke(fromKindId: String, overKindId: String) {
        // The dragged key moves to just before the key it is over, then the order is persisted.
        val order = sheetOrder.value?.toMutableList() ?: return
        if (fromKindId == overKindId || fromKindId !in order || overKindId !in order) return
        order.remove(fromKindId)
        order.add(order.indexOf(overKindId), fromKindId)
        sheetOrder.value = order
        val userId = currentUserId.value ?: return
        scope.launch {
            reorderAddTypes(
                orderMutex = orderMutex,
                context = context,
                cloudUserId = userId,
                cloudBabyId = currentBabyId.value,
                customTypes = customTypes,
                sheetOrder = sheetOrder,
            )
        }
    }
}
