/*
 * A flow collector that writes each emitted list of custom record types into a produceState scope,
 * so the produced state always holds the latest list.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.runtime.ProduceStateScope
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import kotlinx.coroutines.flow.FlowCollector

private class HomeScreenCustomFilterTypesCollector<T>(
    private val scope: ProduceStateScope<List<CustomRecordTypeEntity>>,
) : FlowCollector<List<CustomRecordTypeEntity>> {
    override suspend fun emit(value: List<CustomRecordTypeEntity>) {
        scope.value = value
    }
}
