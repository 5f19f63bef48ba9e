/*
 * Holds the preset stage labels and validates stage text by trimming and counting code points, so
 * labels outside the presets still pass if 1–6 long.
 */
package com.cyvador.bubbook.data.inventory

/** The four preset stage labels a stock line may be tagged with. */
object FormulaStages {
    val ALL = listOf("1段", "2段", "3段", "4段")

    /** Trims the label and accepts it only if it has 1–6 code points; otherwise null. */
    internal fun filterKey(raw: String?): String? {
        val s = raw?.trim() ?: return null
        // Counts code points, not chars; "  3段 " trims to "3段", 2 points, kept; blank gives 0 and
        // null.
        val codepoints = s.codePointCount(0, s.length)
        return if (codepoints in 1..6) s else null
    }

    /** Trimmed, 1–6 codepoint stage for persisting — throws on invalid. */
    fun forWrite(raw: String): String =
        filterKey(raw) ?: error("奶粉段位须为 1–6 个字")

    /**
     * Same as forWrite: throws IllegalStateException on invalid input.
     */
    fun require(key: String): String = forWrite(key)
}
