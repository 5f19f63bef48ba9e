/*
 * A private composable that passes the current time, time zone and open-checklist callback
 * unchanged to HomeChecklistCard.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.runtime.Composable
import com.cyvador.bubbook.ui.checklist.HomeChecklistCard
import java.time.ZoneId

@Composable
internal fun HomeScreenChecklistCard(nowMillis: Long, zone: ZoneId, onOpenChecklist: () -> Unit) {
    HomeChecklistCard(now = nowMillis, zone = zone, onOpen = onOpenChecklist)
}
