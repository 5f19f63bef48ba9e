package com.cyvador.bubbook.ui.home

/** Filter mode for diaper records. */
enum class DiaperFilterMode { ALL, POOP, PEE }
