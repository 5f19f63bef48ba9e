/*
 * Holds one prebuilt composable lambda that lazy list items reuse to draw FoodLegend without
 * re-creating it.
 */
package com.cyvador.bubbook.ui.food

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
	// Shared list item content that shows the food legend
	internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
		FoodLegend()
	}
}
