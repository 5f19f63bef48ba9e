package com.cyvador.bubbook.ui.stats

/**
 * 一条统计 tile 的纯数据：[key] 标识 tile，[value] 为主值，[sub] 为副行；
 * [totalMinutes]/[totalSeconds] 为可选的总时长。
 */
data class StatTileData(
    val key: String,
    val value: String,
    val sub: String,
    val totalMinutes: Int? = null,
    val totalSeconds: Int? = null,
)
