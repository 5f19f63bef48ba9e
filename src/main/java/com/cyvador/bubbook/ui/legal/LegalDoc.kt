package com.cyvador.bubbook.ui.legal

/**
 * 法律内嵌页的文档目的地（段落内容见 [legalSections]）。
 */
enum class LegalDoc { Privacy, Terms }
