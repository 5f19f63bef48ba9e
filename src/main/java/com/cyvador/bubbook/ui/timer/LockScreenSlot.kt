package com.cyvador.bubbook.ui.timer

/** 一条进行中计时的快照。 */
data class LockScreenSlot(val type: String, val babyId: String, val startedAtMs: Long)
