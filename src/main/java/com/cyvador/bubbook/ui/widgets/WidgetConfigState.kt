/*
 * Closed set of widget configuration outcomes. Only Pick carries data: the babies offered and the
 * current id, which may be null.
 */
package com.cyvador.bubbook.ui.widgets

import com.cyvador.bubbook.data.babies.BabyEntity

sealed interface WidgetConfigState {
    data object Loading : WidgetConfigState
    data object NeedLogin : WidgetConfigState
    data object NoBaby : WidgetConfigState
    data object NotMember : WidgetConfigState
    data class Pick(val babies: List<BabyEntity>, val currentId: String?) : WidgetConfigState
}
