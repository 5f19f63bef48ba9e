package com.cyvador.bubbook.ui.home

/** 下一次哺乳的一侧。 */
enum class NextBreastSide { Left, Right }
