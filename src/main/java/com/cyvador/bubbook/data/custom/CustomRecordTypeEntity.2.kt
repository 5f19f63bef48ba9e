/*
 * Serializes tag options as a JSON string array and parses them back, rejecting repeated options
 * when parsing.
 */
package com.cyvador.bubbook.data.custom

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** 标签选项以 JSON 字符串数组存储。 */
private val tagOptionsJson = Json { encodeDefaults = false }

fun encodeTagOptions(options: List<String>): String =
    tagOptionsJson.encodeToString(ListSerializer(String.serializer()), options)

/** 解析时顺带校验"标签选项不得重复"。 */
fun decodeTagOptions(raw: String): List<String> {
    val options = tagOptionsJson.decodeFromString(ListSerializer(String.serializer()), raw)
    // The list size is compared with its set size: ["a","a"] gives 2 versus 1 and throws
    // IllegalStateException, while an empty array passes.
    check(options.size == options.toSet().size) { "标签选项不能重复" }
    return options
}
