package com.cyvador.bubbook.ui.home

/**
 * 首页时钟模型：最近一次喂奶。
 */
data class DayClockModel(
    val lastFeed: LastFeed? = null,
)
