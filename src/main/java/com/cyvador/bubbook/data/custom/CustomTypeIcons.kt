/*
 * Defines the fixed set of icon names a custom type may use, with a validator for them.
 */
package com.cyvador.bubbook.data.custom

object CustomTypeIcons {
    /** 可选图标的候选集。 */
    val ALL: List<String> = listOf(
        "star", "sun", "moon", "cloud", "droplet",
        "flower", "heart", "cup", "pencil", "book",
        "music", "sparkles", "timer", "footprints", "bath",
        "pill", "thermometer", "utensils", "apple", "baby",
        "house", "car", "leaf", "smile",
    )

    const val DEFAULT = "star"

    fun require(icon: String) {
        // The match against the list is exact and case-sensitive; an unknown name throws
        // IllegalStateException.
        check(icon in ALL) { "未知自定义图标: $icon" }
    }
}
