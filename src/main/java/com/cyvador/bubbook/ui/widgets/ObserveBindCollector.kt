/*
 * Sits downstream of a bind-state flow and unpacks each upstream value. It forwards a
 * WidgetBindView to the wrapped collector.
 */
package com.cyvador.bubbook.ui.widgets

import com.cyvador.bubbook.data.babies.BabyRepository
import java.util.UUID
import kotlin.Triple
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns the (bound, baby id, ...) triple into a [WidgetBindView], resolving the
 * bound baby's nickname through [BabyRepository] when the widget is bound.
 */
class ObserveBindCollector(
    val collector: FlowCollector<WidgetBindView>,
    val repository: BabyRepository,
) : FlowCollector<Any?> {
    override suspend fun emit(it: Any?) {
        // The cast throws unless the value is a Triple. Only the Boolean first and the nullable
        // String second are used, and the third element is ignored.
        val (preferred, binding) = it as Triple<Boolean, String?, *>
        val resolvedNickname = if (preferred && binding != null) {
            // UUID.fromString throws on a malformed binding. A baby that is not found gives a null
            // nickname.
            repository.getBabyById(UUID.fromString(binding))?.nickName
        } else null
        collector.emit(WidgetBindView(preferred, binding, resolvedNickname))
    }
}
