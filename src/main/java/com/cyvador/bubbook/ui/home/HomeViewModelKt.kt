/*
 * Stateless home-screen helpers: each result depends only on its arguments, covering visible entry
 * types per baby, a recent-record window, type-based filter narrowing and set toggling.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.DEFAULT_ENABLED_TYPES
import com.cyvador.bubbook.data.traces.RecordData
import com.cyvador.bubbook.data.traces.TraceEntity
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * 待录类型可见集——按 babyId 取 hold：
 * - 命中（hold.babyId == baby.id） → 显示 hold.types
 * - 不命中（换宝/首进）→ DEFAULT_ENABLED_TYPES 兜底
 * - baby == null → emptyList
 */
internal fun visibleEnabledTypes(baby: BabyEntity?, hold: EnabledHold): List<String> {
  val babyIdStr = baby?.id?.toString() ?: return emptyList()
  return if (hold.babyId != babyIdStr) DEFAULT_ENABLED_TYPES else hold.types
}

/**
 * 仅留 [today−2天 本地午夜, ∞) 窗内且 keptForRhythm 判定保留的记录。
 */
internal fun rhythmRecent(
  decoded: List<Pair<TraceEntity, RecordData>>,
  nowMillis: Long,
  zone: ZoneId,
): List<Pair<TraceEntity, RecordData>> {
  // Example: if now is Wednesday 10:00 in zone, the date minus two days is Monday, so the cutoff
  // is Monday 00:00 local time; using atStartOfDay(zone) keeps the cutoff at local midnight across
  // daylight-saving changes.
  val rhythmCutoffMillis = Instant.ofEpochMilli(nowMillis)
    .atZone(zone).toLocalDate().minusDays(2)
    .atStartOfDay(zone).toInstant().toEpochMilli()
  // The filter keeps the order of decoded and returns a new list.
  return decoded.filter { (t, d) -> keptForRhythm(t, d, rhythmCutoffMillis) }
}

// ActiveFilter ×类型切——非 diaper 域 diaperMode 归 ALL
fun ActiveFilter.withTypeFilter(babyId: UUID?, types: Set<String>, customTypeIds: Set<String>) =
  copy(
    babyId = babyId,
    types = types,
    customTypeIds = customTypeIds,
    diaperMode = if ("diaper" in types) diaperMode else DiaperFilterMode.ALL,
  )

/**
 * For example, {a, b} with key b gives {a}, and with key c gives {a, b, c}.
 */
fun toggleMember(current: Set<String>, key: String) =
    if (key in current) current - key else current + key
