/*
 * Cold flow adapter: every collect subscribes afresh to the wrapped flow, forwarding each value as
 * an EnabledHold tagged with babyId.
 */
package com.cyvador.bubbook.ui.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps merged types list into [EnabledHold] keyed by [babyId]. */
internal class EnabledTypesMapFlow(
    private val flow: Flow<Any?>,
    private val babyId: String?,
) : Flow<EnabledHold> {
    override suspend fun collect(collector: FlowCollector<EnabledHold>) {
        flow.collect(EnabledTypesMapCollector(collector, babyId))
    }
}
