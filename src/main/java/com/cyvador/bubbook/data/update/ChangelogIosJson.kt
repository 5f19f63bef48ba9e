/*
 * Serializable form of ChangelogIos, with the same version name and build fields.
 */
package com.cyvador.bubbook.data.update

import kotlinx.serialization.Serializable

@Serializable
data class ChangelogIosJson(
    val versionName: String,
    val build: Int,
)
