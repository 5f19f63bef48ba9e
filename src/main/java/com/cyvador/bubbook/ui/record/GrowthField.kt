/*
 * Names the three growth measurements the care form records.
 */
package com.cyvador.bubbook.ui.record

internal enum class GrowthField { HEIGHT, WEIGHT, HEAD }
