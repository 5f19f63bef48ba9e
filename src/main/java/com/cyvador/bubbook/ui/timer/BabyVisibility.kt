/*
 * Three-way result of checking whether a baby may appear on the lock-screen panel;
 * chooseLockScreenForeground consumes it.
 */
package com.cyvador.bubbook.ui.timer

/**
 * 宝宝对锁屏面板的可见性结论——三态。
 * 查询失败和"看不见"分开：失败时可见性说不清楚，只能把异常往上抛，
 * 而不是当作不可见默默吞掉一条计时。
 */
sealed class BabyVisibility {
    data class Visible(val name: String) : BabyVisibility()
    data object Invisible : BabyVisibility()
    class QueryFailed(val error: Throwable) : BabyVisibility()
}
