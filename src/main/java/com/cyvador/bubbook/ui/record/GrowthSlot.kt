/*
 * Groups one growth measurement's values, ruler, unit text and change callback for display.
 */
package com.cyvador.bubbook.ui.record

import com.cyvador.bubbook.ui.components.sketch.RulerSpec

internal data class GrowthSlot(
    val value: Double?, val lastValue: Double?, val spec: RulerSpec,
    val anchor: Double, val unit: String, val range: String,
    val onChange: (Double?) -> Unit, val valueTag: String,
)
