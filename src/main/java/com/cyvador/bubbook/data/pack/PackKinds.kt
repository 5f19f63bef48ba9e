/*
 * Constants and checks for packs: the three preset keys with their icons, the allowed icon keys,
 * and name rules. Every check throws IllegalStateException with a message instead of returning
 * false.
 */
package com.cyvador.bubbook.data.pack

import java.util.UUID

/** 出门包（按宝宝隔离） */
object PackKinds {
    const val OUTING = "outing"
    const val HOSPITAL = "hospital"
    const val OVERNIGHT = "overnight"

    /** 预设出门包对应的图标 key。 */
    const val ICON_STROLLER = "Stroller"
    const val ICON_MOON = "Moon"
    const val ICON_MEDICINE = "Medicine"
    const val CUSTOM_PREFIX = "custom:"
    val PRESET_KEYS = listOf(OUTING, HOSPITAL, OVERNIGHT)

    /** 预设出门包对应的图标。 */
    fun presetIcon(key: String): String? = when (key) {
        OUTING -> ICON_STROLLER
        HOSPITAL -> ICON_MEDICINE
        OVERNIGHT -> ICON_MOON
        else -> throw IllegalStateException("未知出门包: $key")
    }

    /** 插画系列图标 key。 */
    val ILLUSTRATION_ICONS = listOf(
        "Baby", "Drop", "Bottle", "Diaper", "Moon", "Sun",
        ICON_STROLLER, "Pump", "Growth", "Food", ICON_MEDICINE,
        "Tonic", "Temperature", "Vaccine", "Bath", "Box", "Checklist"
    )

    /** 自定义线稿 key；作为图标时加 CUSTOM_PREFIX 前缀。 */
    val CUSTOM_SKETCH_KEYS = listOf(
        "star", "cloud", "flower", "heart", "cup", "pencil",
        "book", "music", "sparkles", "timer", "footprints", "utensils",
        "apple", "house", "car", "leaf", "smile"
    )
    /**
     * Custom keys are stored prefixed, e.g. "star" becomes "custom:star", so both series share one
     * list.
     */
    val ICONS = ILLUSTRATION_ICONS + CUSTOM_SKETCH_KEYS.map { "$CUSTOM_PREFIX$it" }

    /** 返回自定义线稿 key；插画系列图标返回 null。 */
    fun customSketchKey(icon: String): String? {
        // Validating first means an unknown key throws even if it starts with the prefix, e.g.
        // "custom:dog".
        requireIcon(icon)
        // "custom:heart" gives "heart", while "Moon" gives null.
        return if (icon.startsWith(CUSTOM_PREFIX)) icon.removePrefix(CUSTOM_PREFIX) else null
    }

    /** 校验图标 key 必须在 ICONS 中；null 原样返回。 */
    fun requireIcon(icon: String?): String? {
        if (icon == null) return null
        if (icon !in ICONS) throw IllegalStateException("未知出门包图标: $icon")
        return icon
    }

    /** 去掉首尾空白后的码点数。 */
    fun nameLength(raw: String): Int = raw.trim().codePointCount(0, raw.trim().length)

    /** 清单名上限。 */
    const val MAX_NAME = 15
    /** 物品名上限。 */
    const val MAX_ITEM_NAME = 30

    /** 校验名字非空且长度不超过 max，返回已 trim 的名字。 */
    fun requireName(name: String, max: Int = MAX_NAME): String {
        val clean = name.trim()
        if (clean.isEmpty()) throw IllegalStateException("请填写名字")
        // The limit check runs on the trimmed name, so surrounding spaces never count toward max.
        if (nameLength(clean) > max) throw IllegalStateException("名字不能超过 $max 个字: $clean")
        return clean
    }

    fun requirePreset(key: String) {
        if (key !in PRESET_KEYS) throw IllegalStateException("未知出门包: $key")
    }

    /**
     * 固定 id = UUID.nameUUIDFromBytes("pack:$babyId:$key")，同一宝宝同一预设得到相同 id。
     */
    fun presetId(babyId: UUID, key: String): UUID {
        requirePreset(key)
        val seed = "pack:$babyId:$key"
        return UUID.nameUUIDFromBytes(seed.toByteArray(Charsets.UTF_8))
    }
}
