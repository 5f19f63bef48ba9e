/*
 * Holds the status keys stored on milk lots and maps each key to its display string resource.
 */
package com.cyvador.bubbook.data.inventory

import androidx.annotation.StringRes
import com.cyvador.bubbook.R

object MilkLotStatuses {
    const val AVAILABLE = "available"
    const val USED = "used"
    const val EXPIRED = "expired"
    const val DISCARDED = "discarded"

    /**
     * Only the four constants above resolve; any other key makes error throw
     * IllegalStateException, so a new status needs a branch here.
     */
    @StringRes
    fun label(key: String): Int = when (key) {
        AVAILABLE -> R.string.milk_status_available
        USED -> R.string.milk_status_used
        EXPIRED -> R.string.milk_status_expired
        DISCARDED -> R.string.milk_status_discarded
        else -> error("未知库存状态: $key")
    }
}
