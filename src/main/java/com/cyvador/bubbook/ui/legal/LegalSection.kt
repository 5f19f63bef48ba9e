package com.cyvador.bubbook.ui.legal

import androidx.annotation.StringRes

/**
 * 法律文档中的一节：标题与正文的字符串资源 id；正文随渠道的取用见 [legalSections]。
 */
data class LegalSection(
    @StringRes val title: Int,
    @StringRes val body: Int,
)
