package com.cyvador.bubbook.ui.home

/** Per-type dock state: subtitle and running flag, plus optional display details. */
data class DockSnapshot(
    val typeKey: String,
    val subtitle: String,
    val running: Boolean,
    val title: String? = null,
    val iconKey: String? = null,
    val colorHex: String? = null,
    val lastMillis: Long? = null,
    val liveElapsedSec: Int? = null,
)
