/*
 * Holds one widget log attempt: its base, type, optional ml, stock decision and last diaper
 * record.
 */
package com.cyvador.bubbook.ui.widgets

import com.cyvador.bubbook.data.traces.DiaperRecordData

internal data class WidgetLogCandidate(
  val base: String,
  val type: String,
  val ml: Int? = null,
  val stock: WidgetStockDecision,
  val lastDiaper: DiaperRecordData? = null,
)
