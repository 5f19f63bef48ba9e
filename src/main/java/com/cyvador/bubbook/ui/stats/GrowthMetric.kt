/*
 * Lists the three measurements a growth chart can plot: height, weight and head.
 */
package com.cyvador.bubbook.ui.stats

enum class GrowthMetric { Height, Weight, Head }
