/*
 * Enumerates four quantity kinds: remaining, inbound, and grams or millilitres per scoop.
 */
package com.cyvador.bubbook.ui.inventory

enum class SupplyQtyField { REMAINING, INBOUND, GRAMS_PER_SCOOP, ML_PER_SCOOP }
