package com.cyvador.bubbook.ui.settings

import com.cyvador.bubbook.data.datastore.AppFontId

/**
 * 正在下载的字体及进度。
 */
data class FontDownloadProgress(val id: AppFontId, val progress: Float)
