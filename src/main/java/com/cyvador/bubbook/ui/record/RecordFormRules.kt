/*
 * Small value rules the built-in record form and its fields share: bottle prepared volume and
 * prefill amounts, tonic/medicine dose steps, temperature rounding, the breast "last ended" hint,
 * and the notice after a form resets its live timer.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import kotlin.math.roundToLong

/** The prepared volume (and so a leftover) applies to formula and breast-milk bags, not water or a custom bottle. */
internal fun bottleShowsPrepared(customSelected: Boolean, preset: String?): Boolean =
    !customSelected && preset != "水"

/** Prepared volume to store: only when the preset shows it and it exceeds the amount drunk. */
internal fun bottlePreparedForSave(showsPrepared: Boolean, amountMl: Int, preparedMl: Int): Int? =
    preparedMl.takeIf { showsPrepared && it > amountMl }

/** Amount a bottle of [category] starts with: its last saved amount, else the default 120 ml. */
internal fun bottleAmountForCategory(category: String?, savedAmountMl: Int?): Int =
    snapBottleMl(savedAmountMl ?: 120)

/** Side the previous feed ended on, shown as a hint on a new breast record only. */
internal fun previousBreastLastSideMark(isEdit: Boolean, previous: String): String? =
    previous.takeIf { !isEdit && it.isNotBlank() }

/** A detached form ignores the live session; otherwise the session's started flag. */
internal fun durationSessionResumable(detached: Boolean, started: Boolean): Boolean =
    !detached && started

/** Unit the catalog remembers for a medicine name; the form's starting unit (ml) when it has none. */
internal fun catalogMedicineUnit(units: Map<String, String>, name: String): String =
    units[name.trim()] ?: TonicUnits.ML

internal fun amountFloor(unit: String): Double =
    if (unit == TonicUnits.DROP) TonicUnits.DROP_MIN else TonicUnits.MIN

internal fun amountCeiling(unit: String): Double =
    if (unit == TonicUnits.DROP) TonicUnits.DROP_MAX else TonicUnits.MAX

private fun amountStep(unit: String): Double =
    if (unit == TonicUnits.DROP) TonicUnits.DROP_STEP else TonicUnits.STEP

/** Rounds a dose to the unit's step and keeps it inside the unit's range. */
internal fun snapTonicAmount(amount: Double, unit: String): Double {
    val step = amountStep(unit)
    return ((amount / step).roundToLong() * step).coerceIn(amountFloor(unit), amountCeiling(unit))
}

internal fun nextTonicAmountPlus(amount: Double, unit: String): Double =
    snapTonicAmount(snapTonicAmount(amount, unit) + amountStep(unit), unit)

internal fun nextTonicAmountMinus(amount: Double, unit: String): Double =
    snapTonicAmount(snapTonicAmount(amount, unit) - amountStep(unit), unit)

/** Body temperature kept to one decimal. */
internal fun roundCelsius(celsius: Double): Double = Math.round(celsius * 10) / 10.0

/** After a form cleared its [type] live timer: write the sessions and let the service stop when nothing runs. */
internal fun notifyTimerReset(context: Context, type: String) {
    TimerSessions.persistCurrent()
    LiveTimerLauncher.stopIfIdle(context.applicationContext)
}

/** Splits a breast duration over the sides: all to one side, or halves (the odd second goes left). */
internal fun allocateBreastBackfill(seconds: Int, mode: BreastAutoFillMode): Pair<Int, Int> = when (mode) {
    BreastAutoFillMode.LEFT -> seconds to 0
    BreastAutoFillMode.RIGHT -> 0 to seconds
    BreastAutoFillMode.SPLIT -> (seconds - seconds / 2) to seconds / 2
}

/** An edited record is detached from a live timer unless that timer holds a kept session of this trace and baby. */
internal fun editDetachedFromTimer(
    traceId: String?,
    keepSession: Boolean,
    sessionTraceId: String?,
    babyId: String?,
    sessionBabyId: String?,
): Boolean = !keepSession || sessionTraceId != traceId || sessionBabyId != babyId

/** A live duration with the form's manual offset added, never below zero. */
internal fun applyLiveDurationOffset(liveSeconds: Int, offsetSeconds: Int): Int =
    (liveSeconds + offsetSeconds).coerceAtLeast(0)

/** Sleep and walk: a chosen start may not come after the end. */
internal fun validateIntervalOrder(startChosen: Boolean, startMillis: Long, endMillis: Long): Int? =
    if (startChosen && endMillis > 0L && startMillis > endMillis) com.cyvador.bubbook.R.string.custom_end_before_start else null

/** Whether the picked formula item is still among the listed supplies; a missing one can't be opened. */
internal fun formulaSupplyPresence(supplyItemId: String, optionIds: List<String>): FormulaSupplyPresence =
    if (supplyItemId in optionIds) FormulaSupplyPresence.Listed
    else FormulaSupplyPresence.Missing(com.cyvador.bubbook.R.string.copy_couldn_t_open_the_item)

/** Last side to store: the side the form picked, else the live session's, else "unknown". */
internal fun resolveBreastLastSide(leftSeconds: Int, rightSeconds: Int, timerLastSide: FeedSide?, formLastSide: String?): String =
    formLastSide?.takeIf { it.isNotBlank() }
        ?: timerLastSide?.name?.lowercase()
        ?: when {
            leftSeconds > 0 && rightSeconds == 0 -> "left"
            rightSeconds > 0 && leftSeconds == 0 -> "right"
            else -> "unknown"
        }

/** A medicine unit may be a preset code or the user's own word, but not blank. */
internal fun validateMedicineUnit(unit: String): Int? =
    if (unit.isBlank()) com.cyvador.bubbook.R.string.record_medicine_unit_hint else null

/** Resuming the timer of a record that already ended (its end lies in the past) asks first. */
internal fun editResumeNeedsConfirm(lastEditedAt: Long, nowMillis: Long): Boolean =
    lastEditedAt in 1L..nowMillis

/** Leaves the form after a trash, handing the trashed id and time to the entry below for its undo toast. */
internal fun navigateAfterTrash(navController: androidx.navigation.NavHostController, traceId: java.util.UUID, trashedAt: Long) {
    navController.previousBackStackEntry?.savedStateHandle?.apply {
        set("undo_delete_id", traceId.toString())
        set("undo_delete_at", trashedAt)
    }
    navController.popBackStack()
}

/** Start of a fresh timer run: the start already recorded, else now less the seconds already counted. */
internal fun newTimerStartMillis(recordedStartMillis: Long, countedSeconds: Int, nowMillis: Long): Long =
    if (recordedStartMillis > 0L) recordedStartMillis else nowMillis - countedSeconds * 1000L

/** Seconds a paused segment timer keeps: the elapsed snapshot, never below zero. */
internal fun elapsedSecKeptOnPause(elapsedSec: Int): Int = elapsedSec.coerceAtLeast(0)

/** Duration a closed time window gives: only once the end is filled and lies after the start. */
internal fun backfillDurationSec(startMillis: Long, endMillis: Long, endFilled: Boolean): Int? =
    if (endFilled && startMillis > 0L && endMillis > startMillis) ((endMillis - startMillis) / 1000L).toInt() else null

/** The breast form backfills its sides from the window by the same rule. */
internal fun breastBackfillDurationSec(startMillis: Long, endMillis: Long, endFilled: Boolean): Int? =
    backfillDurationSec(startMillis, endMillis, endFilled)

/**
 * Offset a live screen keeps after its start moved from [startBefore] to [startAfter]: an earlier
 * start adds the shift to the displayed seconds, a later one takes it off, never below zero.
 */
internal fun editLiveDurationOffsetOnStartEdit(displaySec: Int, baseSec: Int, startBefore: Long, startAfter: Long, nowMs: Long): Int {
    val target = (displaySec + ((startBefore - startAfter) / 1000L).toInt()).coerceAtLeast(0)
    return target - displaySec
}

/**
 * Auto-fill mode after the breast window was edited: the mode already chosen, else the only side
 * that holds time, else (no time yet) the side the form names, else a split; null when both sides
 * already hold time and nothing was chosen.
 */
internal fun breastAutoFillModeOnTimeEdit(
    leftBaseSec: Int,
    rightBaseSec: Int,
    previousMode: BreastAutoFillMode?,
    sideText: String,
    previousStartMillis: Long,
    previousEndMillis: Long,
): BreastAutoFillMode? = previousMode ?: when {
    leftBaseSec > 0 && rightBaseSec == 0 -> BreastAutoFillMode.LEFT
    rightBaseSec > 0 && leftBaseSec == 0 -> BreastAutoFillMode.RIGHT
    leftBaseSec == 0 && rightBaseSec == 0 -> when (sideText) {
        "left" -> BreastAutoFillMode.LEFT
        "right" -> BreastAutoFillMode.RIGHT
        else -> BreastAutoFillMode.SPLIT
    }
    else -> null
}
