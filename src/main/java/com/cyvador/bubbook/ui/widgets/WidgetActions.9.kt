/*
 * Turns live sleep, walk and breast-feeding timer states into a trace entity paired with typed
 * record data ready to save, and maps watch keys to bottle faces for display. Each save builder
 * validates the session's baby id and trace id against the supplied existing trace. It then picks
 * an end time and duration, and either copies the existing trace or creates one with a random id.
 * Any inconsistency throws IllegalStateException via check, so callers must look up the existing
 * trace by the session's trace id before calling. bottleFaces is independent of the builders and
 * switches to a new combined flow whenever a key arrives.
 */
package com.cyvador.bubbook.ui.widgets

import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.BreastRecordData
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.SleepRecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.traces.WalkRecordData
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.feed.FeedTimerState
import com.cyvador.bubbook.ui.record.FeedSide
import com.cyvador.bubbook.ui.record.SleepPositions
import com.cyvador.bubbook.ui.sleep.SleepTimerState
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.walk.WalkTimerState
import com.cyvador.bubbook.ui.walk.walkTimer
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

/**
 * Builds the trace and record data for saving a sleep session from the widget.
 * Updates [existing] when the session already has a trace, otherwise creates a new one.
 */
fun buildWidgetSleepSave(
    state: SleepTimerState,
    now: Long,
    existing: TraceEntity?,
): Pair<TraceEntity, SleepRecordData> {
    // The session must carry a baby id that parses as a UUID; a null fails the checkNotNull, and a
    // malformed string makes fromString throw IllegalArgumentException.
    val babyId = UUID.fromString(
        checkNotNull(state.sessionBabyId) { "\u7761\u7720\u7f3a\u5c11\u5b9d\u5b9d\u5f52\u5c5e" },
    )
    val traceId = state.sessionTraceId?.let { UUID.fromString(it) }
    // Passes only when both sides are null or the ids match. A session with a trace id whose
    // lookup returned null fails here, as does an existing trace passed for a session without a
    // trace id.
    check(existing?.id == traceId) {
        "\u7761\u7720\u539f\u8bb0\u5f55\u4e0d\u5b58\u5728\u6216\u5df2\u4e0d\u53ef\u89c1"
    }
    // An existing trace must be undeleted, belong to the same baby and have type "sleep". The
    // later decode and cast rely on this.
    check(existing == null || (!existing.deleted && existing.babyId == babyId && existing.type == "sleep")) {
        "\u7761\u7720\u539f\u8bb0\u5f55\u4e0e\u5f53\u524d\u4f1a\u8bdd\u4e0d\u7b26"
    }
    // A manually entered end time only applies once the timer is stopped.
    val manualEndAtMs = if (!state.running && state.manualEndAtMs > 0L) state.manualEndAtMs else 0L
    // With a manual end time, the stored elapsedSec is trusted. Otherwise duration comes from the
    // timer snapshot at now. Example: stopped, manualEndAtMs 9000, started 3000 gives endAtMs 9000
    // and state.elapsedSec.
    val endAtMs = if (manualEndAtMs > 0L) manualEndAtMs else now
    val elapsedSec = if (manualEndAtMs > 0L) {
        check(manualEndAtMs > state.sessionStartedAtMs) {
            "\u624b\u586b\u7ed3\u675f\u65f6\u95f4\u4e0d\u665a\u4e8e\u5f00\u59cb\u65f6\u95f4"
        }
        state.elapsedSec
    } else {
        sleepTimer.snapshot(state, now)
    }
    // Rejects sessions with no start time or a zero or negative duration, whichever path produced
    // the duration.
    check(state.sessionStartedAtMs > 0L && elapsedSec > 0) {
        "\u7761\u7720\u7f3a\u5c11\u6709\u6548\u7684\u5165\u7761\u65f6\u95f4\u6216\u65f6\u957f"
    }
    // The `as` cast throws ClassCastException if the decoded record is not SleepRecordData.
    val previous = existing?.let { RecordDataCodec.decode(it.type, it.recordData) as SleepRecordData }
    // Copying keeps the id, baby and type and replaces only the timestamp and note. A null state
    // note keeps the old note on an update and gives an empty note on a new trace.
    val entity = existing?.copy(timestamp = endAtMs, note = state.note ?: existing.note)
        ?: TraceEntity(UUID.randomUUID(), babyId, "sleep", endAtMs, "", state.note ?: "", "")
    // Position falls back from the live state to the previous record, then to "supine". It must
    // then appear in SleepPositions.ALL.
    val position = state.position ?: previous?.position ?: "supine"
    check(position in SleepPositions.ALL) { "\u672a\u77e5\u7761\u59ff\u53d6\u503c: $position" }
    return entity to SleepRecordData(state.sessionStartedAtMs, endAtMs, elapsedSec, position)
}

/**
 * Builds the trace and record data for saving a live walk session.
 * Updates [existing] when the session already has a trace, otherwise creates a new one.
 */
fun buildLiveWalkSave(
    state: WalkTimerState,
    now: Long,
    existing: TraceEntity?,
): Pair<TraceEntity, WalkRecordData> {
    val babyId = UUID.fromString(
        checkNotNull(state.sessionBabyId) { "\u6563\u6b65\u7f3a\u5c11\u5b9d\u5b9d\u5f52\u5c5e" },
    )
    val traceId = state.sessionTraceId?.let { UUID.fromString(it) }
    // Same id and ownership rules as the sleep builder, with type "walk".
    check(existing?.id == traceId) {
        "\u6563\u6b65\u539f\u8bb0\u5f55\u4e0d\u5b58\u5728\u6216\u5df2\u4e0d\u53ef\u89c1"
    }
    check(existing == null || (!existing.deleted && existing.babyId == babyId && existing.type == "walk")) {
        "\u6563\u6b65\u539f\u8bb0\u5f55\u4e0e\u5f53\u524d\u4f1a\u8bdd\u4e0d\u7b26"
    }
    // A manually entered end time only applies once the timer is stopped.
    val manualEndAtMs = if (!state.running && state.manualEndAtMs > 0L) state.manualEndAtMs else 0L
    val endAtMs = if (manualEndAtMs > 0L) manualEndAtMs else now
    val elapsedSec = if (manualEndAtMs > 0L) {
        check(manualEndAtMs > state.sessionStartedAtMs) {
            "\u624b\u586b\u7ed3\u675f\u65f6\u95f4\u4e0d\u665a\u4e8e\u5f00\u59cb\u65f6\u95f4"
        }
        state.elapsedSec
    } else {
        walkTimer.snapshot(state, now)
    }
    check(state.sessionStartedAtMs > 0L && elapsedSec > 0) {
        "\u6563\u6b65\u7f3a\u5c11\u6709\u6548\u7684\u51fa\u95e8\u65f6\u95f4\u6216\u65f6\u957f"
    }
    // Unlike sleep and breast, no previous record is decoded; the walk record is rebuilt entirely
    // from the state.
    val entity = existing?.copy(timestamp = endAtMs, note = state.note ?: existing.note)
        ?: TraceEntity(UUID.randomUUID(), babyId, "walk", endAtMs, "", state.note ?: "", "")
    return entity to WalkRecordData(state.sessionStartedAtMs, endAtMs, elapsedSec)
}

/**
 * Builds the trace and record data for saving a live breast-feeding session.
 * Updates [existing] when the session already has a trace, otherwise creates a new one.
 */
fun buildLiveBreastSave(
    state: FeedTimerState,
    now: Long,
    existing: TraceEntity?,
): Pair<TraceEntity, BreastRecordData> {
    val babyId = UUID.fromString(
        checkNotNull(state.sessionBabyId) { "\u6bcd\u4e73\u7f3a\u5c11\u5b9d\u5b9d\u5f52\u5c5e" },
    )
    val traceId = state.sessionTraceId?.let { UUID.fromString(it) }
    check(existing?.id == traceId) {
        "\u6bcd\u4e73\u539f\u8bb0\u5f55\u4e0d\u5b58\u5728\u6216\u5df2\u4e0d\u53ef\u89c1"
    }
    check(existing == null || (!existing.deleted && existing.babyId == babyId && existing.type == "breast")) {
        "\u6bcd\u4e73\u539f\u8bb0\u5f55\u4e0e\u5f53\u524d\u4f1a\u8bdd\u4e0d\u7b26"
    }
    // The snapshot gives left and right seconds as of now. There is no manual end time, so both
    // the trace timestamp and the record end use now.
    val (leftSec, rightSec) = FeedTimer.snapshot(state, now)
    // At least one side must have seconds and the session must have a start time.
    check(leftSec + rightSec > 0 && state.sessionStartedAtMs > 0L) {
        "\u6bcd\u4e73\u7f3a\u5c11\u6709\u6548\u7684\u5f00\u59cb\u65f6\u95f4\u6216\u65f6\u957f"
    }
    val previous = existing?.let { RecordDataCodec.decode(it.type, it.recordData) as BreastRecordData }
    // An existing record keeps its last side; otherwise it is derived from the live state.
    val lastSide = previous?.lastSide ?: liveBreastLastSide(state.lastSide, leftSec, rightSec)
    // The note follows the same rule as sleep: keep the existing note when the state note is null.
    val entity = existing?.copy(timestamp = now, note = state.note ?: existing.note)
        ?: TraceEntity(UUID.randomUUID(), babyId, "breast", now, "", state.note ?: "", "")
    return entity to BreastRecordData(leftSec, rightSec, lastSide, state.sessionStartedAtMs, now)
}

/** Resolves the last fed side; without one, only a single side may have seconds. */
private fun liveBreastLastSide(lastSide: FeedSide?, left: Int, right: Int): String =
    when (lastSide) {
        FeedSide.LEFT -> "left"
        FeedSide.RIGHT -> "right"
        // Without a recorded side, the side is inferred from which one has seconds. Example: left
        // 30, right 0 gives "left"; both positive fails the first check; both zero fails the
        // second.
        null -> {
            check(!(left > 0 && right > 0)) {
                "\u4e24\u4fa7\u90fd\u6709\u79d2\u6570\u65f6 lastSide \u4e0d\u80fd\u4e3a\u7a7a"
            }
            if (left > 0) {
                "left"
            } else {
                check(right > 0) { "\u6bcd\u4e73\u7f3a\u5c11\u6709\u6548\u65f6\u957f" }
                "right"
            }
        }
    }

/**
 * Maps each watch key to a bottle face. When signed in with a bound baby and a user,
 * the face combines the baby's name and bottle data; otherwise it carries neither.
 * A new key cancels the flow built for the previous one.
 */
internal fun bottleFaces(
    keys: Flow<BottleWatchKey>,
    nameOf: (userId: String, babyId: String) -> Flow<String?>,
    bottleOf: (babyId: String) -> Flow<BottleRecordData?>,
): Flow<BottleFace> = keys.transformLatest { k ->
    emitAll(
        if (!k.signedIn || k.binding == null || k.userId == null) {
            // Missing sign-in, binding or user yields one face with no nick or bottle. babyId
            // still echoes the binding, which may be null.
            flowOf(BottleFace(signedIn = k.signedIn, babyId = k.binding, babyNick = null, todayBottle = null))
        } else {
            // combine emits only after both the name flow and the bottle flow have emitted. It
            // then emits again whenever either one changes.
            combine(
                nameOf(k.userId, k.binding),
                bottleOf(k.binding),
            ) { nick, bottle ->
                BottleFace(signedIn = true, babyId = k.binding, babyNick = nick, todayBottle = bottle)
            }
        },
    )
}
