/*
 * Builds the remembered draft state for the record form's bottle, supply, diaper and care pages.
 * Each function creates every field as its own remembered MutableState, then wraps them in a draft
 * object that is itself remembered, so callers keep getting the object built on first composition.
 * Fields made with rememberSaveable are restored after configuration change or process recreation.
 * Fields made with plain remember come back at their initial value. PaperMarks and the care draft
 * are keyed by loadedStart, so a new key resets them.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Save writes the four PaperMarks fields as a list in a fixed order, and restore reads them back
 * by index with casts. Both lambdas must keep the same order, or values land in the wrong field or
 * a cast throws.
 */
private val PaperMarksSaver: Saver<PaperMarks, Any> = listSaver<PaperMarks, Any>(
    save = { listOf(it.loadedStart, it.loadedEnd, it.loadedTime, it.durationRecomputed) },
    restore = {
        PaperMarks().apply {
            loadedStart = it[0] as Long
            loadedEnd = it[1] as Long
            loadedTime = it[2] as Long
            durationRecomputed = it[3] as Boolean
        }
    },
)

/** 记住奶瓶页的草稿状态。 */
@Composable
fun rememberBottleDraft(): BottleDraft {
    // One argument is a plain remember of false passed by position between applyBottleLfSeen and
    // dirtyCul, so it fills whatever constructor parameter sits there. The loaded events, pending
    // source and seen flags use plain remember, so they reset after recreation while the saveable
    // fields survive. For example, customLen and customNum restore their last value or start at
    // 120.
    val draft = BottleDraft(
        rememberSaveable { mutableStateOf(BOTTLE_PRESETS.first()) }, rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf("") }, rememberSaveable { mutableIntStateOf(120) }, rememberSaveable { mutableIntStateOf(120) },
        rememberSaveable { mutableStateOf(false) }, rememberSaveable { mutableStateOf(true) },
        rememberSaveable { mutableStateOf(false) }, rememberSaveable { mutableIntStateOf(0) }, rememberSaveable { mutableIntStateOf(0) },
        rememberSaveable { mutableStateOf(true) }, rememberSaveable { mutableStateOf("fridge") },
        rememberSaveable { mutableStateOf(false) }, rememberSaveable { mutableStateOf(null) }, rememberSaveable { mutableStateOf(null) },
        rememberSaveable { mutableStateOf(null) }, rememberSaveable { mutableStateOf(null) },
        rememberSaveable { mutableIntStateOf(0) }, remember { mutableStateOf(emptyList()) },
        remember { mutableStateOf(null) }, remember { mutableStateOf(false) },
        remember { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) }, rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) }, rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
    )
    // 各状态本身已被记住，草稿对象只保留首次组合时建出的那一个
    return remember { draft }
}

/** 记住用品页的草稿状态。 */
@Composable
fun rememberSupplyDraft(): SupplyDraft {
    // The supply list, customSupply, pendingEvent and applySupplyLfSeen come back empty or false
    // after recreation. Preset, label, volume, pin and pendingDefaultPick are saveable and
    // persist.
    val draft = SupplyDraft(
        rememberSaveable { mutableStateOf(null) }, rememberSaveable { mutableStateOf(null) }, rememberSaveable { mutableStateOf(0.0) },
        remember { mutableStateOf(emptyList()) }, remember { mutableStateOf(null) },
        remember { mutableStateOf(false) }, remember { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) }, rememberSaveable { mutableStateOf("__all__") },
    )
    return remember { draft }
}

/** 记住换尿布页的草稿状态。 */
@Composable
fun rememberDiaperDraft(): DiaperDraft {
    // 默认选项作为各字段的初始值，之后由用户控制
    val prefill = defaultDiaperChoice()
    // defaultDiaperChoice runs on every composition, but its values are read only by the
    // initializer lambdas on first composition. When saved values are being restored, they are not
    // read at all. Later defaults therefore never overwrite a choice already made. count starts at
    // 1.
    val draft = DiaperDraft(
        rememberSaveable { mutableStateOf(prefill.type) },
        rememberSaveable { mutableStateOf(prefill.peeColor) },
        rememberSaveable { mutableStateOf(prefill.poopColor) },
        rememberSaveable { mutableStateOf(prefill.poopTexture) },
        rememberSaveable { mutableStateOf(prefill.amount) },
        rememberSaveable { mutableIntStateOf(1) },
        remember { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
    )
    return remember { draft }
}

/** 按 key 记住可保存的 PaperMarks，key 变化时重置。 */
@Composable
fun rememberPaperMarks(loadedStart: String): PaperMarks = rememberSaveable(loadedStart, saver = PaperMarksSaver) { PaperMarks() }

/** 记住护理页的草稿状态，key 变化时重建。 */
@Composable
internal fun rememberCareDraft(loadedStart: String): CareDraft {
    // Arguments are positional, so their order must match the CareDraft constructor exactly. One
    // list is saved through tonicItemsSaver as its state saver. Only the list keyed by loadedStart
    // is reset when the key changes. Every other state, saveable or not, keeps its value across
    // keys.
    val draft = CareDraft(
        rememberSaveable { mutableStateOf(FOOD_PRESETS.first()) },
        rememberSaveable { mutableStateOf("") },
        rememberSaveable { mutableStateOf(37.0) },
        remember { mutableStateOf(emptyList()) },
        remember { mutableStateOf(MEDICINE_PRESETS) },
        rememberSaveable(stateSaver = tonicItemsSaver) { mutableStateOf(emptyList()) },
        remember { mutableStateOf(emptyList()) },
        remember { mutableStateOf(emptyList()) },
        // 随 key 重置的列表
        rememberSaveable(loadedStart) { mutableStateOf(emptyList()) },
        remember { mutableStateOf(emptyList()) },
        remember { mutableStateOf(null) },
        remember { mutableStateOf(null) },
        remember { mutableStateOf(null) },
        remember { mutableStateOf(null) },
        rememberSaveable { mutableStateOf(null) },
        rememberSaveable { mutableStateOf(null) },
        rememberSaveable { mutableStateOf(null) },
        remember { mutableStateOf(null) },
        remember { mutableStateOf(null) },
        rememberSaveable { mutableStateOf("ml") },
        remember { mutableStateOf(MEDICINE_PRESET_UNITS) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(1.0) },
        remember { mutableStateOf(false) },
        remember { mutableStateOf("") },
        rememberSaveable { mutableStateOf("") },
        remember { mutableStateOf(emptyMap()) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf("skin") },
        rememberSaveable { mutableStateOf("mg/dL") },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(listOf(FOOD_PRESETS.first())) },
        rememberSaveable { mutableStateOf("") },
        rememberSaveable { mutableStateOf("") },
        rememberSaveable { mutableStateOf("") },
        rememberSaveable { mutableStateOf(listOf("额头", "胸口")) },
        rememberSaveable { mutableStateOf(listOf("", "")) },
        rememberSaveable { mutableIntStateOf(0) },
        rememberSaveable { mutableStateOf("") },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf("") },
    )
    // Keying on loadedStart returns the object built in the pass where the key changed, instead of
    // the first one. Because the unkeyed states are the same instances, only the keyed list
    // differs. For example, moving from key A to B empties that list, and every other field keeps
    // its value.
    return remember(loadedStart) { draft }
}
