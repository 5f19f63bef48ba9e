package com.cyvador.bubbook.ui.settings

import com.cyvador.bubbook.data.datastore.AppFontId

/**
 * 字体缓存快照：已下载集合 + 已下载总字节数。
 */
data class FontCacheState(
    val downloaded: Set<AppFontId> = emptySet(),
    val bytes: Long = 0L,
)
