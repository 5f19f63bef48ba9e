/*
 * Holds one home timeline row as an immutable value: id, type key, start time, texts, styling and
 * optional timing.
 */
package com.cyvador.bubbook.ui.home

import java.util.UUID

/**
 * Data-class equality compares every field, including all display texts.
 */
data class TimelineEntry(
    val id: UUID,
    val typeKey: String,
    val timeMillis: Long,
    val title: String,
    val desc: String,
    val note: String?,
    val intervalText: String? = null,
    val inProgress: Boolean = false,
    val liveStatus: String? = null,
    val customTypeId: String? = null,
    val iconKey: String? = null,
    val colorHex: String? = null,
    val detail: String? = null,
    val phrase: String,
    val phraseDesc: String,
    val durationSec: Long?,
    val endMillis: Long?,
    val recordedByLabel: String? = null
)
