package com.cyvador.bubbook.ui.components.sketch

/** 正文 / 备注的强调取向。 */
enum class TextTone { Muted, Go, Danger }
