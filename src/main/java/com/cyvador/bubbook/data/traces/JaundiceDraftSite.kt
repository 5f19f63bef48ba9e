package com.cyvador.bubbook.data.traces

/** one measured site while editing a jaundice record. */
data class JaundiceDraftSite(
    val name: String,
    val value: Double?,
)
