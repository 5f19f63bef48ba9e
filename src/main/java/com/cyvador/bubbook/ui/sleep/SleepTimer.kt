/*
 * Declares the sleep timer as a SegmentTimer over SleepTimerState.
 */
package com.cyvador.bubbook.ui.sleep

import com.cyvador.bubbook.ui.timer.SegmentFields
import com.cyvador.bubbook.ui.timer.SegmentTimer

/**
 * Both mappers pass the same eleven fields positionally, so a round trip keeps them all; a new
 * field must be added to both.
 */
internal val sleepTimer = SegmentTimer(
    empty = SleepTimerState(),
    restoreKind = "睡眠",
    toFields = { SegmentFields(it.elapsedSec, it.running, it.runningSinceMs, it.started, it.sessionBabyId, it.sessionStartedAtMs, it.keepOnClose, it.sessionTraceId, it.position, it.note, it.manualEndAtMs) },
    fromFields = { SleepTimerState(it.elapsedSec, it.running, it.runningSinceMs, it.started, it.sessionBabyId, it.sessionStartedAtMs, it.keepOnClose, it.sessionTraceId, it.position, it.note, it.manualEndAtMs) },
)
