/*
 * Carries out a language switch: apply sets the language, runs recreateChannels and the live-timer
 * step on the calling thread, then hands the widget refresh to a background coroutine.
 * recreateChannels is public and can also be called on its own.
 */
package com.cyvador.bubbook.ui.i18n

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.checklist.ChecklistNotifier
import com.cyvador.bubbook.data.datastore.AppLanguage
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.datastore.setApplicationLanguage
import com.cyvador.bubbook.data.reminders.ReminderNotifier
import com.cyvador.bubbook.data.update.UpdateNotifier
import com.cyvador.bubbook.ui.timer.LiveTimerLauncher
import com.cyvador.bubbook.ui.timer.LiveTimerNotifier
import com.cyvador.bubbook.ui.widgets.WidgetRefresh
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Side effects of a language switch: sets the application language,
 * recreates the notification channels with localized names, re-ensures
 * the live timer and refreshes the widgets.
 */
object AppLanguageEffects {
 /**
  * SupervisorJob keeps one failed widget refresh from cancelling this scope, so later language
  * switches can still launch.
  */
 private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  fun apply(context: Context, language: AppLanguage) {
    // Apply the language right away instead of waiting for an async observer.
 setApplicationLanguage(language)
 // From here on only the application context is used, so the background coroutine does not hold on
 // to the caller's context.
 val applicationContext = context.applicationContext
 recreateChannels(applicationContext)
 // Re-ensure the live timer so it picks up strings in the new locale.
 LiveTimerLauncher.ensure(applicationContext)
 // Runs on Dispatchers.IO and is not awaited, so apply returns before the widgets are refreshed.
 scope.launch { WidgetRefresh.all(applicationContext) }
 }

 /** Recreates the app's notification channels in the app language, since
  * channel names are locale bound.
  */
 fun recreateChannels(context: Context) {
 val AppContext = forAppLanguage(context)
 LiveTimerNotifier.ensureChannel(AppContext)
 ReminderNotifier.ensureChannel(AppContext)
 ChecklistNotifier.ensureChannel(AppContext)
 UpdateNotifier.ensureChannel(AppContext)
    // The playback channel is built inline at low importance; createNotificationChannel with an
    // existing id updates its name rather than adding a second channel.
    AppContext.getSystemService(NotificationManager::class.java)!!
      .createNotificationChannel(
        NotificationChannel(
          "soothe_playback",
          AppContext.getString(R.string.soothe_channel_name),
          NotificationManager.IMPORTANCE_LOW,
        ),
      )
 }
}
