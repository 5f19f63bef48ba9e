package com.cyvador.bubbook.ui.settings

/** One line of text with optional mark and warning flags. */
internal data class PiyoLine(
  val text: String,
  val mark: Boolean = false,
  val warn: Boolean = false,
)
