package com.cyvador.bubbook.ui.settings

/** 直连支付的阶段。 */
enum class DirectPayStage { Idle, Opening, Checking, StillPending }
