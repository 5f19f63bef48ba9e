/*
 * One parsed changelog release: version, date, its items and the optional iOS version.
 */
package com.cyvador.bubbook.data.update

import java.time.LocalDate

data class ChangelogEntry(
    val versionName: String,
    val versionCode: Int,
    val date: LocalDate,
    val items: List<ChangelogItem>,
    val ios: ChangelogIos?,
)
