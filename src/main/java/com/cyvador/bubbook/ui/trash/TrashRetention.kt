package com.cyvador.bubbook.ui.trash

/**
 * 回收站单条记录的剩余保留状态。
 *
 * 固定保留 7 天。UI 拿到 retention 后映射为「还剩 N 天」或「即将清除」。
 */
sealed class TrashRetention {
    /** 剩余 N 天（N ≥ 1，向上取整）。 */
    data class Days(val days: Int) : TrashRetention()

    /** 已超过 7 天保留期。 */
    data object Expiring : TrashRetention()
}
