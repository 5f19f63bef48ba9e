package com.cyvador.bubbook.ui.home

/** 下一次哺乳的一侧。 */
internal enum class NextBreastSide { Left, Right }
