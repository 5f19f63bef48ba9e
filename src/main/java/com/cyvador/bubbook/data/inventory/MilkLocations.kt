/*
 * Defines the three storage location keys that lots hold as strings and maps each to its display
 * string resource, throwing IllegalStateException for any other key.
 */
package com.cyvador.bubbook.data.inventory

import com.cyvador.bubbook.R

object MilkLocations {
    const val FREEZER = "freezer"
    const val FRIDGE = "fridge"
    const val ROOM = "room"

    /** 存放枚举 → 文案（UI 显示用）。 */
    fun label(key: String): Int {
        return when (key) {
            FREEZER -> R.string.milk_loc_freezer
            FRIDGE -> R.string.milk_loc_fridge
            ROOM -> R.string.milk_loc_room
            else -> error("未知存放: $key")
        }
    }
}
