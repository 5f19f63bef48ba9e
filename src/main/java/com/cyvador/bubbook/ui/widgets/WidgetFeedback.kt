/*
 * Gives widget actions haptic and toast feedback through one shared object. tick only vibrates,
 * confirm vibrates and then shows a toast, and the enabled flag silences both. Vibration picks the
 * vibrator by API level and does nothing if none exists; toasts are posted on the main dispatcher
 * with the application context.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Widget 操作反馈：震动 + Toast。Toast 在主线程（Dispatchers.Main.immediate）弹出。
 */
object WidgetFeedback {
    /** 开关（默认开）；关闭后不震动也不弹 Toast。 */
    internal var enabled = true

    /** 按键轻震（EFFECT_TICK）。 */
    fun tick(context: Context) = vibrate(context, VibrationEffect.EFFECT_TICK)

    /** 已确认/已记录 → 双击震动 + Toast。 */
    suspend fun confirm(context: Context, message: String) {
        // The vibration starts synchronously, before toast suspends to switch dispatchers.
        vibrate(context, VibrationEffect.EFFECT_DOUBLE_CLICK)
        toast(context, message)
    }

    /** 主线程 Toast。 */
    suspend fun toast(context: Context, message: String) {
        if (!enabled) return
        // Immediate runs inline when already on the main thread and otherwise dispatches there.
        withContext(Dispatchers.Main.immediate) {
            Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun vibrate(context: Context, effect: Int) {
        if (!enabled) return
        // From API 31 the default vibrator comes from VibratorManager; older versions use the
        // Vibrator service.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }
        if (vibrator == null || !vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Predefined effects need API 29. Below that, every effect, tick or double click
            // alike, becomes a 20 ms one-shot at default amplitude.
            vibrator.vibrate(VibrationEffect.createPredefined(effect))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }
}
