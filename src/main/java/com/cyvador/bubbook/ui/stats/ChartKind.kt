package com.cyvador.bubbook.ui.stats

/** Why each chart card shows the plot vs. an empty-state placeholder. */
enum class ChartKind { Plot, EmptyNoRecords, EmptyNoMetric, HiddenSex, EmptyNoPlottable }
