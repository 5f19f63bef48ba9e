/*
 * Lists the app fonts that can be chosen, each tied to the string saved in DataStore and a flag
 * for whether non-members may use it. parse turns a saved string back into an entry, and
 * resolveActiveFont reads isFree when it decides which font is really in effect.
 */
package com.cyvador.bubbook.data.datastore

/**
 * 应用用字体 ID —— “设置 → 字体”里列出的那些字体（含免费的 wenkai / system，
 * 以及 12 个会员字体）。
 *
 * 持久化的是 [storedValue]，而不是字体的 display name——改 UI 文案不污染存储。
 */
enum class AppFontId(
    /** DataStore 里实际存的字符串。改名 = 老用户存的值不再能解析。 */
    val storedValue: String,
    /** 非会员也能用（wenkai / system）。其余全是付费字体。 */
    val isFree: Boolean = false,
) {
    // ───────── 默认 + 系统（免费，不需会员）─────────
    WenKai(storedValue = "wenkai", isFree = true),
    System(storedValue = "system", isFree = true),

    // ───────── 会员字体（付费）─────────
    Xiaolai(storedValue = "xiaolai"),
    Yozai(storedValue = "yozai"),
    Jason2(storedValue = "jason2"),
    Marker(storedValue = "marker"),
    Kuaile(storedValue = "kuaile"),
    Chillround(storedValue = "chillround"),
    Mashanzheng(storedValue = "mashanzheng"),
    Zhuque(storedValue = "zhuque"),
    Xiaowei(storedValue = "xiaowei"),
    Smiley(storedValue = "smiley"),
    Jason8(storedValue = "jason8"),
    Chillkai(storedValue = "chillkai"),
    ;

    /**
     * parse checks entries in declaration order for a matching storedValue. For example,
     * parse("jason3") gives WenKai because "jason3" is retired, and parse("jason8") gives Jason8.
     */
    companion object {
        /** 已退役、不再提供的字体 id：解析时回退到默认字体。 */
        private val RETIRED = setOf("chenyu", "jason3", "iansui")

        /**
         * 原始字符串 → [AppFontId]。
         *
         * 空值与退役 id（[RETIRED]）回退到默认字体（WenKai）；其余值必须是某个条目的
         * [storedValue]，否则抛出 [NoSuchElementException]。
         */
        fun parse(raw: String?): AppFontId =
            if (raw == null || raw in RETIRED) WenKai else entries.first { it.storedValue == raw }
    }
}
