/*
 * Normalizes diaper size text before it is stored: built-in sizes get their canonical casing, and
 * any other text is trimmed and length-checked.
 */
package com.cyvador.bubbook.data.inventory

/** 内置尿布尺码。 */
object SupplySizes {
    val ALL = listOf("NB", "S", "M", "L", "XL", "XXL", "XXXL")

    /** 存储归一：忽略大小写命中内置尺码时返回标准写法；否则 trim 后须为 1–6 字，超出抛 IllegalStateException。 */
    fun forWrite(raw: String): String {
        val v = raw.trim()
        // For example, " xl " returns "XL", while the custom text "newborn" is seven code points
        // long and throws.
        ALL.firstOrNull { it.equals(v, ignoreCase = true) }?.let { return it }
        check(v.codePointCount(0, v.length) in 1..6) { "尿布尺码须为 1–6 个字" }
        return v
    }

    /** 同 [forWrite]。 */
    fun require(key: String): String = forWrite(key)
}
