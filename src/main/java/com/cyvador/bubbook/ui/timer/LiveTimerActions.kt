/*
 * Decides which sticky timer the lock-screen panel shows. chooseLockScreenForeground scans slots
 * in the order orderLockScreenSlots gives and checks each slot's baby in a visibility map keyed by
 * baby id. Before ordering, orderLockScreenSlots rejects duplicate or unknown types, and it allows
 * only sleep plus walk to coexist.
 */
package com.cyvador.bubbook.ui.timer

/**
 * 取睡眠和走路里更晚开始的那个。
 * 比较方向刻意写成 `>`：两者同一毫秒开始时走路胜出。
 */
internal fun laterOfSleepAndWalk(sleepStartedAtMs: Long, walkStartedAtMs: Long): String =
    if (sleepStartedAtMs > walkStartedAtMs) "sleep" else "walk"

/**
 * 锁屏前台面板的裁决：按排好的顺序逐条看宝宝可见性——
 * 缺可见性结论时先要宝宝，可见即显示，不可见退到下一条，全不可见则停表。
 */
internal fun chooseLockScreenForeground(
    slots: List<LockScreenSlot>,
    looks: Map<String, BabyVisibility>,
): LockScreenForeground {
    val ordered = orderLockScreenSlots(slots)
    val hidden = mutableListOf<String>()
    for (slot in ordered) {
        // When a slot's baby has no entry in looks, the scan stops right away and asks for that
        // baby, even if later slots could be resolved.
        val look = looks[slot.babyId] ?: return LockScreenForeground.NeedBaby(slot.babyId)
        when (look) {
            is BabyVisibility.Visible ->
                return LockScreenForeground.Show(slot.type, look.name, hidden.toList())
            // Skipped types are collected for the result; e.g. ordered sleep, walk with sleep
            // invisible and walk visible gives Show("walk", name, ["sleep"]).
            BabyVisibility.Invisible -> hidden.add(slot.type)
            // 失败不能当隐藏：可见性说不清楚时让异常往上冒
            is BabyVisibility.QueryFailed -> throw look.error
        }
    }
    return LockScreenForeground.Stop(hidden.toList())
}

private fun orderLockScreenSlots(slots: List<LockScreenSlot>): List<LockScreenSlot> {
    val types = slots.map { it.type }
    // This rejects duplicates, so the first calls below match exactly one slot.
    check(types.size == types.toSet().size) { "同一种粘性计时出现两次: $types" }
    val knownTypes = setOf("breast", "sleep", "walk", "custom")
    for (type in types) {
        check(type in knownTypes) { "未知粘性计时类型: $type" }
    }
    val typeSet = types.toSet()
    // sleep + walk 是一种组合，不是一档，显式拿出来做
    return if (typeSet == setOf("sleep", "walk")) {
        if (laterOfSleepAndWalk(
                slots.first { it.type == "sleep" }.startedAtMs,
                slots.first { it.type == "walk" }.startedAtMs,
            ) == "sleep"
        ) {
            listOf(slots.first { it.type == "sleep" }, slots.first { it.type == "walk" })
        } else {
            listOf(slots.first { it.type == "walk" }, slots.first { it.type == "sleep" })
        }
    } else {
        // Any other combination, such as breast with sleep, throws; an empty list passes and leads
        // to Stop with nothing hidden.
        check(slots.size <= 1) { "同时存在多种粘性计时: $types" }
        slots
    }
}
