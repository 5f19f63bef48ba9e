/*
 * Holds one bath record as serializable data: a time and tags.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

/**
 * Tags default to empty, so decoding accepts input without them.
 */
@Serializable
data class BathRecordData(
    val time: Long,
    val tags: List<String> = emptyList(),
) : RecordData
