/*
 * Holds two permission-denied flags, both false by default.
 */
package com.cyvador.bubbook.ui.checklist

internal data class ChecklistPerm(
    val notificationDenied: Boolean = false,
    val exactAlarmDenied: Boolean = false,
)
