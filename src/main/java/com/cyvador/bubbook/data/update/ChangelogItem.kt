/*
 * One changelog line, with its kind, its text and the platforms it applies to; platforms default
 * to both Android and Ios.
 */
package com.cyvador.bubbook.data.update

data class ChangelogItem(
    val type: ChangelogKind,
    val text: String,
    val platforms: Set<ChangelogPlatform> = setOf(ChangelogPlatform.Android, ChangelogPlatform.Ios),
)
