package com.cyvador.bubbook.ui.timer

/** 锁屏前台决策。 */
sealed class LockScreenForeground {
    /** 当前展示哪条计时（type + 宝宝名）。 */
    data class Show(val type: String, val babyName: String, val dropTypes: List<String>) : LockScreenForeground()
    /** 计时所属的宝宝尚未加载。 */
    data class NeedBaby(val babyId: String) : LockScreenForeground()
    /** 已无任何计时。 */
    data class Stop(val dropTypes: List<String>) : LockScreenForeground()
}
