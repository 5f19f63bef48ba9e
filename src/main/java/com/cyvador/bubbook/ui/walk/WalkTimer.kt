/*
 * Builds the walk timer by passing a default WalkTimerState, the "散步" label, and two
 * field-for-field converters to the shared SegmentTimer, which uses them to move between the walk
 * state and SegmentFields.
 */
package com.cyvador.bubbook.ui.walk

import com.cyvador.bubbook.ui.timer.SegmentFields
import com.cyvador.bubbook.ui.timer.SegmentTimer

/**
 * 散步时长计时器（开始/暂停/继续/结束）。
 * 状态机/分段累计由共用 [SegmentTimer] 承载，本文件只声明散步状态与 [SegmentFields] 之间的双向转换。
 */
internal val walkTimer = SegmentTimer(
    WalkTimerState(),
    "散步",
    WalkTimerState::toFields,
    SegmentFields::toWalk,
)

/**
 * Copies each SegmentFields value one to one. A field added to either type must also be added here
 * and in toFields, or it is lost on conversion.
 */
private fun SegmentFields.toWalk() = WalkTimerState(
    elapsedSec = elapsedSec, running = running, runningSinceMs = runningSinceMs,
    started = started, sessionBabyId = sessionBabyId,
    sessionStartedAtMs = sessionStartedAtMs, keepOnClose = keepOnClose,
    sessionTraceId = sessionTraceId, note = note, manualEndAtMs = manualEndAtMs,
)

/**
 * Mirrors toWalk over the same ten fields, so converting a state to fields and back gives an equal
 * WalkTimerState.
 */
private fun WalkTimerState.toFields() = SegmentFields(
    elapsedSec = elapsedSec, running = running, runningSinceMs = runningSinceMs,
    started = started, sessionBabyId = sessionBabyId,
    sessionStartedAtMs = sessionStartedAtMs, keepOnClose = keepOnClose,
    sessionTraceId = sessionTraceId, note = note, manualEndAtMs = manualEndAtMs,
)
