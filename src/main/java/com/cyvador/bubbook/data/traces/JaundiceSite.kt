/*
 * Serializable site name paired with a Double reading; a record holds a list of these.
 */
package com.cyvador.bubbook.data.traces

import kotlinx.serialization.Serializable

@Serializable
data class JaundiceSite(
    val name: String,
    val value: Double,
)
