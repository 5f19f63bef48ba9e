package com.cyvador.bubbook.data.diagnostics

import kotlinx.serialization.Serializable

/**
 * 一条面包屑关键用户动作记录,序列化为 JSON 行写入 breadcrumbs.jsonl。
 * [at] 为 ISO8601 时间戳,[name] 为动作名,[extras] 为可选键值对。
 */
@Serializable
data class Breadcrumb(
    val at: String,
    val name: String,
    val extras: Map<String, String> = emptyMap()
)
