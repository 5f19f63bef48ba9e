/*
 * Lists the permission kinds that need an explanation first, each pairing a SharedPreferences key
 * with the title and message string resources that PurposeDialog shows.
 */
package com.cyvador.bubbook.ui.components

import com.cyvador.bubbook.R

/**
 * 需要先向用户说明用途的权限类别：偏好键，以及标题与说明文案的字符串资源。
 */
enum class PurposeKind(val prefKey: String, val title: Int, val message: Int) {
    /**
     * Each prefKey must stay unique, or two kinds would share one explained flag.
     */
    Microphone("purpose_microphone", R.string.purpose_mic_title, R.string.purpose_mic_message),
    Notification("purpose_notification", R.string.purpose_notif_title, R.string.purpose_notif_message),
    Overlay("purpose_overlay", R.string.purpose_overlay_title, R.string.purpose_overlay_message),
    ExactAlarm("purpose_exact_alarm", R.string.purpose_alarm_title, R.string.purpose_alarm_message),
}
