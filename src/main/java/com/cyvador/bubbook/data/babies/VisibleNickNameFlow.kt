/*
 * Each collect re-collects the source entity flow and passes every item through NickNameCollector,
 * so downstream receives only nicknames.
 */
package com.cyvador.bubbook.data.babies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 把宝宝实体流映射为昵称流。 */
internal class VisibleNickNameFlow(
    private val source: Flow<BabyEntity?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(NickNameCollector(collector))
    }
}
