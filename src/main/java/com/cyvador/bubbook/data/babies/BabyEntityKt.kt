/*
 * Builds the stored baby title by trimming whitespace at both ends and then keeping at most
 * BABY_TITLE_MAX code points.
 */
@file:JvmName("BabyEntityKt")

package com.cyvador.bubbook.data.babies

const val BABY_TITLE_MAX = 16

private val titleEdgeWhitespace = Regex("^[\\p{Z}\t-\r\u0085]+|[\\p{Z}\t-\r\u0085]+$")

// Trim edge whitespace and cap length by code points so a surrogate pair never splits.
fun normalizeBabyTitle(value: String): String {
    val trimmed = value.replace(titleEdgeWhitespace, "")
    // For example, a title of 20 emoji keeps the first 16 whole code points, which is 32 chars.
    return trimmed.substring(
        0,
        trimmed.offsetByCodePoints(0, trimmed.codePointCount(0, trimmed.length).coerceAtMost(BABY_TITLE_MAX)),
    )
}
