package com.cyvador.bubbook.ui.settings

import com.cyvador.bubbook.data.datastore.AppFontId

/**
 * 底部动作条当前应展示的动作，由 (选中, 在用, 会员, 下载态, 下载中) 映射得来。
 */
sealed interface FontFootState {
    /** 当前在用字体：无操作。 */
    data class InUse(val id: AppFontId) : FontFootState

    /** 免费/已缓存：可直接换用。 */
    data class Apply(val id: AppFontId) : FontFootState

    /** 会员专享且未下载：需下载后更换。 */
    data class Download(val id: AppFontId, val sizeBytes: Long) : FontFootState

    /** 非会员选中付费字体：需订阅。 */
    data object Subscribe : FontFootState

    /** 正在下载：带下载进度。 */
    data class Downloading(val id: AppFontId, val progress: Float) : FontFootState
}
