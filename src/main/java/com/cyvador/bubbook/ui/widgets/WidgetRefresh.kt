/*
 * Widget helpers: unbindDeleted maps a Glance id to its app-widget id and drops that binding, and
 * glanceIdRetryDelayMs computes retry delays.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager

import com.cyvador.bubbook.data.datastore.WidgetBindings
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import com.cyvador.bubbook.data.diagnostics.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 按 glanceId 找到系统 appWidgetId，移除对应的小组件绑定。
 */
suspend fun unbindDeleted(context: Context, glanceId: GlanceId) {
    val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
    WidgetBindings.remove(context, appWidgetId)
}

/**
 * 返回第 [attempt] 次重试的退避毫秒（线性递增 80ms）；最多 5 次，用尽返回 null。
 */
fun glanceIdRetryDelayMs(attempt: Int): Long? =
    if (attempt in 0 until 5) (attempt + 1) * 80L else null

/*
 * Refreshes the app's Glance home-screen widgets. For a given receiver it finds every placed
 * instance, maps each appWidgetId to a GlanceId and redraws it, bumping a per-instance tick first
 * unless told not to. Each category helper redraws its own widget and then the combo widget, so
 * the combined view follows any single-category change. Background work (the first refresh after
 * configuration, delayed enqueues and expiry redraws) runs on one shared scope. Its SupervisorJob
 * keeps one failed launch from cancelling the others, and every launch holds the application
 * context rather than the caller's.
 */
/**
 * 统一刷新小组件
 */
object WidgetRefresh {
    private const val TAG = "WidgetRefresh"
    /**
     * Runs on Dispatchers.Default and is never cancelled, so launched work outlives the caller
     * that started it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    suspend fun bottle(context: Context) {
        update(context, BottleWidgetReceiver::class.java, BottleWidget(), bumpTick = true)
        combo(context)
    }

    suspend fun diaper(context: Context) {
        update(context, DiaperWidgetReceiver::class.java, DiaperWidget(), bumpTick = true)
        combo(context)
    }

    /**
     * Returns true only when both the breast widgets and the combo widget count as updated; bottle
     * and diaper run the same steps but discard the result.
     */
    suspend fun breast(context: Context): Boolean {
        val breastOk = update(context, BreastWidgetReceiver::class.java, BreastWidget(), bumpTick = true)
        val comboOk = combo(context)
        return breastOk && comboOk
    }

    suspend fun sleep(context: Context): Boolean {
        val sleepOk = update(context, SleepWidgetReceiver::class.java, SleepWidget(), bumpTick = true)
        val comboOk = combo(context)
        return sleepOk && comboOk
    }

    /** 仅重绘，不更新 tick */
    suspend fun breastClock(context: Context) {
        update(context, BreastWidgetReceiver::class.java, BreastWidget(), bumpTick = false)
        comboClock(context)
    }

    suspend fun sleepClock(context: Context) {
        update(context, SleepWidgetReceiver::class.java, SleepWidget(), bumpTick = false)
        comboClock(context)
    }

    /** @return 没有已放置的组合小组件，或成功更新了至少一个 */
    suspend fun combo(context: Context): Boolean =
        update(context, ComboWidgetReceiver::class.java, ComboWidget(), bumpTick = true)
    suspend fun comboClock(context: Context) {
        update(context, ComboWidgetReceiver::class.java, ComboWidget(), bumpTick = false)
    }

    /**
     * Runs the four category widgets in a fixed order and the combo widget last, ignoring every
     * result; an exception thrown by one widget.update stops the remaining ones.
     */
    suspend fun all(context: Context) {
        update(context, BottleWidgetReceiver::class.java, BottleWidget(), bumpTick = true)
        update(context, DiaperWidgetReceiver::class.java, DiaperWidget(), bumpTick = true)
        update(context, BreastWidgetReceiver::class.java, BreastWidget(), bumpTick = true)
        update(context, SleepWidgetReceiver::class.java, SleepWidget(), bumpTick = true)
        combo(context)
    }

    /**
     * 小组件添加配置完成后的首次刷新：先用立即 update，失败再短延迟重试
     */
    fun afterConfigure(context: Context, appWidgetId: Int) {
        val app = context.applicationContext
        scope.launch {
            notifyProvider(app, appWidgetId)
            // The immediate attempt comes first, and if it succeeds the job ends without any
            // retry.
            if (tryNow(app, appWidgetId)) return@launch

            var attempt = 0
            while (true) {
                // Each pass asks glanceIdRetryDelayMs for the wait matching the current attempt
                // count (0, 1, 2, ...) and leaves the loop once it returns null, so the length of
                // the retry schedule is decided there.
                val delayMs = glanceIdRetryDelayMs(attempt) ?: break
                delay(delayMs)
                attempt++
                if (tryNow(app, appWidgetId)) return@launch
            }
            // After the retry schedule runs out, the provider is notified again and one last
            // attempt follows 400 ms later; if that also fails, only a warning is logged.
            notifyProvider(app, appWidgetId)
            delay(400L)
            if (!tryNow(app, appWidgetId)) {
                AppLog.w(TAG, "配置后仍无法刷新 appWidgetId=$appWidgetId")
            }
        }
    }

    /**
     * The tick is always written before widget.update, so the redraw happens after the new tick is
     * in place.
     */
    suspend fun now(context: Context, glanceId: GlanceId, widget: GlanceAppWidget) {
        bumpWidgetTick(context, glanceId)
        widget.update(context, glanceId)
    }

    /**
     * Returns at once; the shared scope runs now after an 80 ms wait.
     */
    fun enqueue(context: Context, glanceId: GlanceId, widget: GlanceAppWidget) {
        val app = context.applicationContext
        scope.launch {
            delay(80L)
            now(app, glanceId, widget)
        }
    }

    /**
     * 在挂起超时时刻再调 update，去掉残留 pending/pend，并写入 tick
     */
    fun scheduleExpiry(context: Context, glanceId: GlanceId, widget: GlanceAppWidget, untilMs: Long) {
        val app = context.applicationContext
        scope.launch {
            // Waits until untilMs plus a 120 ms margin, clamped so a deadline already past still
            // waits 120 ms. For example, an untilMs 1000 ms ahead gives 1120 ms, and one 500 ms
            // ago gives 120 ms.
            val delayMs = (untilMs - System.currentTimeMillis()).coerceAtLeast(0L) + 120L
            delay(delayMs)
            // The clock is read again after the delay, so the pending cleanup compares against the
            // real wake-up time before now redraws with a fresh tick.
            val nowMs = System.currentTimeMillis()
            clearExpiredWidgetPending(app, glanceId, nowMs)
            now(app, glanceId, widget)
        }
    }

    /**
     * Returns false when the id has no AppWidgetInfo yet or its GlanceId lookup throws; these are
     * the cases afterConfigure retries.
     */
    private suspend fun tryNow(context: Context, appWidgetId: Int): Boolean {
        val widget = widgetFor(context, appWidgetId) ?: return false
        val glanceId = try {
            GlanceAppWidgetManager(context).getGlanceIdBy(appWidgetId)
        } catch (e: Exception) {
            return false
        }
        now(context, glanceId, widget)
        return true
    }

    /**
     * Maps a placed widget's provider class back to a fresh GlanceAppWidget. It returns null when
     * the system has no info for the id and throws via error for any provider outside the five
     * known receivers.
     */
    internal fun widgetFor(context: Context, appWidgetId: Int): GlanceAppWidget? {
        val info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId) ?: return null
        return when (val receiverName = info.provider.className) {
            BottleWidgetReceiver::class.java.name -> BottleWidget()
            DiaperWidgetReceiver::class.java.name -> DiaperWidget()
            BreastWidgetReceiver::class.java.name -> BreastWidget()
            SleepWidgetReceiver::class.java.name -> SleepWidget()
            ComboWidgetReceiver::class.java.name -> ComboWidget()
            else -> error("未知小组件: $receiverName")
        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE for this single id straight to its own receiver class; missing
     * info or an unknown provider is skipped silently.
     */
    private fun notifyProvider(context: Context, appWidgetId: Int) {
        val info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId) ?: return
        val receiver = when (info.provider.className) {
            BottleWidgetReceiver::class.java.name -> BottleWidgetReceiver::class.java
            DiaperWidgetReceiver::class.java.name -> DiaperWidgetReceiver::class.java
            BreastWidgetReceiver::class.java.name -> BreastWidgetReceiver::class.java
            SleepWidgetReceiver::class.java.name -> SleepWidgetReceiver::class.java
            ComboWidgetReceiver::class.java.name -> ComboWidgetReceiver::class.java
            else -> return
        }
        context.sendBroadcast(
            Intent(context, receiver).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            },
        )
    }

    /** @return 没有已放置的实例，或成功更新了至少一个 */
    private suspend fun update(
        context: Context,
        receiver: Class<out GlanceAppWidgetReceiver>,
        widget: GlanceAppWidget,
        bumpTick: Boolean,
    ): Boolean {
        val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, receiver))
        // Having nothing placed counts as success, so callers that combine results do not fail
        // just because a widget kind is absent from the home screen.
        if (ids.isEmpty()) return true
        val manager = GlanceAppWidgetManager(context)
        var updated = false
        for (appWidgetId in ids) {
            // An id whose GlanceId lookup throws is skipped instead of aborting the remaining
            // instances.
            val glanceId = try {
                manager.getGlanceIdBy(appWidgetId)
            } catch (e: Exception) {
                continue
            }
            if (bumpTick) {
                bumpWidgetTick(context, glanceId)
            }
            widget.update(context, glanceId)
            updated = true
        }
        // True once at least one instance redrew; false only when ids existed but every lookup
        // failed.
        return updated
    }
}
