package com.cyvador.bubbook.ui.home

// 喂奶计时类型：母乳 / 奶瓶

enum class ClockFeedKind { Breast, Bottle }
