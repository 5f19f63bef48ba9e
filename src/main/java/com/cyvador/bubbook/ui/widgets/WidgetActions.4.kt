package com.cyvador.bubbook.ui.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.datastore.WidgetBindings
import com.cyvador.bubbook.data.membership.MembershipAccess
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Returns the baby id bound to this widget if signed in and the baby still exists, else null. */
suspend fun boundBabyIdOrNull(context: Context, glanceId: GlanceId): String? {
    // Sign-in is checked before anything else, so a signed-out user gets null even when a binding
    // and baby still exist.
    if (!WidgetSession.signedIn(context)) return null
    val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
    val babyId = WidgetBindings.get(context, appWidgetId) ?: return null
    // The looked-up baby is discarded; the call only confirms the baby still exists. A stored id
    // that is not a valid UUID makes UUID.fromString throw instead of returning null.
    BabyRepository(context).getBabyById(UUID.fromString(babyId)) ?: return null
    return babyId
}

/**
 * Returns the bound baby when the user may use widgets for it; otherwise opens the main screen
 * or the configure screen, refreshes the widget and returns null.
 */
private suspend fun resolveBoundWidgetBaby(
    context: Context,
    glanceId: GlanceId,
    widget: GlanceAppWidget
): BabyEntity? {
    val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
    if (!WidgetSession.signedIn(context)) {
        openMain(context)
        refreshWidget(context, glanceId, widget)
        return null
    }
    val babyId = WidgetBindings.get(context, appWidgetId)
    // When no id is bound, the lookup is skipped, so the missing binding and deleted baby cases
    // both lead to the configure screen.
    val baby = if (babyId == null) null else BabyRepository(context).getBabyById(UUID.fromString(babyId))
    if (babyId == null || baby == null) {
        openConfigure(context, glanceId)
        refreshWidget(context, glanceId, widget)
        return null
    }
    // The current user id is read on the IO dispatcher.
    val userId = withContext(Dispatchers.IO) { BabyDataStore.getCurrentUserId(context) }
    // With no current user the widget is treated as not allowed, which leads to the main screen
    // rather than configuration.
    val allowed = if (userId == null) {
        false
    } else {
        // Lowercasing the id with Locale.ROOT makes the perk lookup independent of letter case in
        // the stored id and of the device locale.
        MembershipAccess.canUseWidgets(
            MembershipStore.isMember(context, userId),
            MembershipStore.perkBabyIds(context, userId).contains(babyId.lowercase(Locale.ROOT))
        )
    }
    // A denied user is sent to the main screen, not the configure screen, because the binding
    // itself is valid.
    if (allowed) return baby
    openMain(context)
    refreshWidget(context, glanceId, widget)
    return null
}

fun openConfigure(context: Context, glanceId: GlanceId) {
    val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
    context.startActivity(
        Intent(context, WidgetConfigureActivity::class.java).apply {
            // The new-task flag is required because the activity is started from a non-activity
            // context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The widget id tells the configure activity which widget's binding to set.
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
    )
}

/** Returns the bound baby id, or routes to sign-in or configuration and refreshes the widget. */
internal suspend fun recoverOrRefresh(
    context: Context,
    glanceId: GlanceId,
    widget: GlanceAppWidget
): String? {
    // Sign-in is checked here first because boundBabyIdOrNull returns null both when signed out
    // and when unbound, and those cases need different screens.
    if (!WidgetSession.signedIn(context)) {
        openMain(context); refreshWidget(context, glanceId, widget); return null
    }
    val id = boundBabyIdOrNull(context, glanceId)
    if (id != null) return id
    // Reaching here means the binding is missing or its baby no longer exists.
    openConfigure(context, glanceId)
    refreshWidget(context, glanceId, widget)
    return null
}
