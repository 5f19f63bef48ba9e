package com.cyvador.bubbook.ui.settings

/** 字体预览上显示的标签类型。 */
enum class FontPreviewLabel { InUse, Preview, MemberTrial }
