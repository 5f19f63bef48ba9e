package com.cyvador.bubbook.ui.record

/** A supply rendered in the deduction picker. */
data class SupplyPickOption(val id: String, val name: String, val remainingText: String, val deductText: String)
