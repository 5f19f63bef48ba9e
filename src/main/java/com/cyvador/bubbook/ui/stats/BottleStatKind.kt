package com.cyvador.bubbook.ui.stats

/** Which of the four bottle-type stat tiles a bottle counts toward. */
enum class BottleStatKind { Formula, Water, Bag, Custom }
