/*
 * Tracks userIds whose save is in progress: begin returns false for a duplicate until end removes
 * it.
 */
package com.cyvador.bubbook.ui.timer

/**
 * 进程内锁屏结算防抖表：记录哪个 userId 正在走结算流程。
 * 结算开始前 [begin]，结束后 [end] 解除。
 */
internal object LiveTimerSaveGate {
    private val users = mutableSetOf<String>()

    /** 抢到结算权返回 true；同 userId 已有结算在飞返回 false。 */
    fun begin(userId: String): Boolean = users.add(userId)

    fun end(userId: String) {
        users.remove(userId)
    }
}
