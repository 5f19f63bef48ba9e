/*
 * Each emitted list of custom record types replaces the produceState value wholesale, so the
 * latest emission always wins and readers recompose.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.runtime.ProduceStateScope
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import kotlinx.coroutines.flow.FlowCollector

/** 收集自定义类型列表并写入 ProduceStateScope 的 FlowCollector。 */
internal class CustomTypesCollector(
    private val scope: ProduceStateScope<List<CustomRecordTypeEntity>>,
) : FlowCollector<List<CustomRecordTypeEntity>> {
    override suspend fun emit(value: List<CustomRecordTypeEntity>) {
        scope.value = value
    }
}
