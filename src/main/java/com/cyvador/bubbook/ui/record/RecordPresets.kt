/*
 * Preset names the record form seeds its chips and care catalogs with. Stored values are the
 * Chinese originals; UiCopy's *PresetLabelRes functions give the localized labels.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import com.cyvador.bubbook.data.traces.TonicItem

/** 辅食种类预置（见 foodPresetLabelRes）。 */
val FOOD_PRESETS: List<String> = listOf("米糊", "粥", "肉", "菜", "蛋", "鱼")

/** 药名预置（见 medicinePresetLabelRes）。 */
val MEDICINE_PRESETS: List<String> = listOf("对乙酰氨基酚", "布洛芬")

/** 预置药名的默认单位。 */
val MEDICINE_PRESET_UNITS: Map<String, String> = MEDICINE_PRESETS.associateWith { "ml" }

/** 洗护备注预置（存储值即中文原文，显示名见 bathPresetLabelRes）。 */
val BATH_PRESETS: List<String> = listOf("沐浴露", "洗发露")

/** 营养补剂预置（见 tonicPresetLabelRes）。 */
val TONIC_PRESETS: List<String> = listOf("维生素D", "DHA", "AD", "益生菌")

/** 补剂条目按 名称、数量、单位 三项一组存进 saved state。 */
val tonicItemsSaver: Saver<List<TonicItem>, Any> = listSaver(
    save = { items -> items.flatMap { listOf(it.name, it.amount, it.unit) } },
    restore = { flat -> flat.chunked(3).map { TonicItem(it[0] as String, it[1] as Double, it[2] as String) } },
)

/** 新尿布记录的默认选项：小便、中量。 */
fun defaultDiaperChoice(): DiaperChoicePrefill =
    DiaperChoicePrefill(DiaperTypes.PEE, null, null, null, DiaperAmounts.MEDIUM)
