package com.cyvador.bubbook.ui.home

/**
 * 母乳喂奶侧：左 / 右。
 */
enum class ClockFeedSide { Left, Right }
