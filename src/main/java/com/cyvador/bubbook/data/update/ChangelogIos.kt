/*
 * Plain value pairing an iOS version name with its integer build number.
 */
package com.cyvador.bubbook.data.update

data class ChangelogIos(
    val versionName: String,
    val build: Int,
)
