package com.cyvador.bubbook.ui.stats

/** Which metrics the growth chart plots. */
enum class GrowthDisplayMode { Both, Height, Weight, Head }
