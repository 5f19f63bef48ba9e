/*
 * Serializable root of a changelog file, holding its list of ChangelogEntryJson entries for
 * kotlinx.serialization.
 */
package com.cyvador.bubbook.data.update

import kotlinx.serialization.Serializable

@Serializable
data class ChangelogFileJson(val entries: List<ChangelogEntryJson>)
