/*
 * Turns typed or pasted redeem codes into a canonical 16-character form, and back into a grouped
 * display string. extractInput cleans pasted text, finds BD-prefixed candidates with
 * EXTRACT_REGEX, and passes each one to normalize and then formatPretty. formatPretty accepts only
 * strings shaped like normalize's output.
 */
package com.cyvador.bubbook.data.membership

import java.util.Locale

/**
 * 兑换码的规范化与格式化。
 *
 * [normalize] 把输入落成 16 字规范码（或 `null`）；[formatPretty] 给出 `BD-XXXX-XXXX-XXXX-XXXX`
 * 展示形式；[extractInput] 从一串粘贴文本里挑出第一枚可识别的兑换码。
 */
object RedeemCode {
    /** 字符表 = Crockford base32，排除 I/L/O/U。 */
    private val ALPHABET: Set<Char> =
        "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toSet()

    /** 规范化兑换码的长度（字符）。 */
    const val LENGTH: Int = 16

    /** 统一成 ASCII `-` 的各种 Unicode dash：U+2010–U+2015、U+2212、U+FF0D。 */
    private val UNICODE_DASHES = Regex("[\\u2010-\\u2015\\u2212\\uFF0D]")
    /** 剔除的不可见符：零宽空格/零宽非连接符/零宽连接符/BOM。 */
    private val ZERO_WIDTH = Regex("[\\u200B-\\u200D\\uFEFF]")

    /**
     * 把输入的码串归一成 16 字规范码，或返回 `null`。
     *
     * 步骤：大写 → 剔空白与 `-` → 18 字且以 `BD` 开头时去掉前缀 → 混淆映射 → 校验 16 字 + 字符表。
     */
    fun normalize(raw: String): String? {
        // Uppercasing before filtering lets lowercase codes and a lowercase "bd" prefix pass.
        val candidate = raw
            .uppercase()
            .filterNot { ch -> ch.isWhitespace() || ch == '-' }
        // Only an 18-character string loses the prefix, so a bare 16-character code that starts
        // with BD keeps it. For example, "bd-7k2m-9pqr-st0v-wxyz" becomes "BD7K2M9PQRST0VWXYZ" and
        // then "7K2M9PQRST0VWXYZ".
        val stripped = if (candidate.length == 18 && candidate.startsWith("BD")) {
            candidate.substring(2)
        } else {
            candidate
        }
        // 混淆映射 I/L → '1'、O → '0'。
        val confused = stripped.map { ch ->
            when (ch) {
                'I', 'L' -> '1'
                'O' -> '0'
                else -> ch
            }
        }.joinToString(separator = "")
        // Length is checked after the mapping. U has no mapping, so any U fails the alphabet test
        // that follows.
        if (confused.length != LENGTH) return null
        if (!confused.all { ALPHABET.contains(it) }) return null
        return confused
    }

    /**
     * 剔除零宽符、统一 dash 后，返回第一枚能规范化的 `BD` 码的展示形式；
     * 找不到时返回处理后文本的前 32 个字符。
     */
    fun extractInput(raw: String): String {
        // Dashes are unified first because the regex treats only ASCII '-' and whitespace as
        // separators.
        val sanitized = raw.replace(ZERO_WIDTH, "").replace(UNICODE_DASHES, "-")
        // A match can still fail normalize, for example one containing U, in which case the search
        // moves on to the next match. When no match works, the cleaned text cut to 32 characters
        // is returned instead.
        return EXTRACT_REGEX.findAll(sanitized)
            .firstNotNullOfOrNull { match -> normalize(match.value)?.let { formatPretty(it) } }
            ?: sanitized.take(32)
    }

    /** 前后不邻字母数字的 `BD` + 16 个字母数字（其间可夹空白或 `-`）。 */
    private val EXTRACT_REGEX = Regex(
        "(?<![A-Za-z0-9])BD(?:[\\s-]*[0-9A-Za-z]){16}(?![A-Za-z0-9])",
        RegexOption.IGNORE_CASE,
    )

    /** 规整 16 字 → `BD-`+4 组展示词串；非 16 或含非字符表字符 → 抛非法输入。 */
    fun formatPretty(normalized: String): String {
        require(normalized.length == LENGTH && normalized.all { it in ALPHABET }) { "非法规范化兑换码" }
        // For example, "7K2M9PQRST0VWXYZ" becomes "BD-7K2M-9PQR-ST0V-WXYZ"; any other input makes
        // require throw IllegalArgumentException.
        return "BD-" + normalized.chunked(4).joinToString(separator = "-")
    }
}
