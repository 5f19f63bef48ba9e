/*
 * Mirrors each emitted list of enabled type keys into the produceState value, replacing the
 * previous list.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

/** 收集 enabledTypes 并写入 ProduceStateScope 的 FlowCollector。 */
internal class EnabledTypesCollector(
    private val scope: ProduceStateScope<List<String>>,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        scope.value = value
    }
}
