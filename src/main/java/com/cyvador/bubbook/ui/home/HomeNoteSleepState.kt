/*
 * Sleep section status as exactly one of three states, so a when over it can cover every case
 * without else.
 */
package com.cyvador.bubbook.ui.home

/**
 * 睡眠小节的三种状态。
 * - [None]：没有睡眠记录
 * - [Sleeping]：正在睡，记入睡时刻与已睡分钟数
 * - [Awake]：已醒来，记醒来时刻与已醒分钟数
 */
sealed interface HomeNoteSleepState {
    data object None : HomeNoteSleepState
    data class Sleeping(val startMillis: Long, val elapsedMinutes: Int) : HomeNoteSleepState
    data class Awake(val wokeAtMillis: Long, val elapsedMinutes: Int) : HomeNoteSleepState
}
