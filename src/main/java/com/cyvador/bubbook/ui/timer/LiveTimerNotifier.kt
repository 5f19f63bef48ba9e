/*
 * Builds and refreshes the ongoing notification for whichever sticky timer (breast, custom, walk
 * or sleep) currently occupies the notification. It also builds a minimal keep-alive notification
 * for the overlay. LiveTimerActions.occupyingStickyType picks the timer type. uiModel then reads
 * that timer's shared state into one LiveTimerUi snapshot at a single nowMs, and every title,
 * subtitle, color, icon and RemoteViews binding comes from that snapshot. Each build call first
 * ensures its own channel exists, so callers need no separate setup step. Button taps go out as
 * broadcasts to LiveTimerReceiver, and tapping the body opens the record page for the timer's
 * baby.
 */
package com.cyvador.bubbook.ui.timer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.illustrationBitmap
import com.cyvador.bubbook.ui.components.sketch.illustrationFill
import com.cyvador.bubbook.ui.custom.CustomTimer
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.record.FeedSide
import com.cyvador.bubbook.ui.record.formatBreastDuration
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.theme.appPalette
import com.cyvador.bubbook.ui.walk.walkTimer
import com.cyvador.bubbook.ui.widgets.WidgetLaunch
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Holds no timer state of its own apart from constants and a formatter; everything is read from
 * the timer singletons at call time, so a fresh build is needed to show any state change.
 */
object LiveTimerNotifier {
    // 文案一律从 forAppLanguage 取，与 App 语言保持一致。
    const val CHANNEL_ID = "live_timer"
    /**
     * A fixed id means that posting a newly built notification under it replaces the previous one
     * instead of adding another.
     */
    const val NOTIFICATION_ID = 1001
    /**
     * Raw extras keys that are written straight into the built notification's extras bundle by
     * requestPromotedChip, not through builder setters.
     */
    private const val EXTRA_REQUEST_PROMOTED_ONGOING = "android.requestPromotedOngoing"
    private const val EXTRA_SHORT_CRITICAL_TEXT = "android.shortCriticalText"
    /**
     * Creating a channel whose id already exists does not duplicate it, so this runs on every
     * build; the channel name is re-read from the app-language resources each time.
     */
    fun ensureChannel(context: Context) {
        val loc = forAppLanguage(context)
        val nm = context.getSystemService(NotificationManager::class.java)!!
        val channel = NotificationChannel(
            CHANNEL_ID,
            loc.getString(R.string.notif_live_channel),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            // Public lockscreen visibility lets the running timer show its content on the lock
            // screen, matching setVisibility in build.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
    }

    const val OVERLAY_CHANNEL_ID = "overlay_keepalive"
    const val OVERLAY_NOTIFICATION_ID = 1002
    /**
     * Minimum importance and secret lockscreen visibility keep this keep-alive channel quiet and
     * off the lock screen, unlike the live timer channel.
     */
    fun ensureOverlayChannel(context: Context) {
        val loc = forAppLanguage(context)
        val nm = context.getSystemService(NotificationManager::class.java)!!
        val channel = NotificationChannel(
            OVERLAY_CHANNEL_ID,
            loc.getString(R.string.settings_overlay),
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            lockscreenVisibility = Notification.VISIBILITY_SECRET
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * Does not require a sticky timer, unlike build: overlayContentIntent falls back to opening
     * MainActivity when no timer occupies the notification.
     */
    fun buildOverlayKeepalive(context: Context): Notification {
        ensureOverlayChannel(context)
        val loc = forAppLanguage(context)
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification at once instead of
        // deferring a foreground-service notification.
        return NotificationCompat.Builder(context, OVERLAY_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_feed_timer)
            .setContentTitle(loc.getString(R.string.settings_overlay))
            .setContentText(loc.getString(R.string.home_live_running))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setContentIntent(overlayContentIntent(context))
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    private fun overlayContentIntent(context: Context): PendingIntent {
        // Uses the same type-to-baby lookup as uiModel, but a missing type or a blank baby id
        // leads to a plain app launch instead of an error.
        val type = LiveTimerActions.occupyingStickyType()
        val babyId = when (type) {
            "breast" -> FeedTimer.state.value.sessionBabyId
            "custom" -> CustomTimer.state.value.sessionBabyId
            "walk" -> walkTimer.state.value.sessionBabyId
            "sleep" -> sleepTimer.state.value.sessionBabyId
            else -> null
        }
        val intent = if (type != null && !babyId.isNullOrBlank()) {
            WidgetLaunch.recordIntent(context, type, babyId)
        } else {
            // NEW_TASK is needed because the launch comes from outside an activity; SINGLE_TOP
            // reuses a MainActivity already at the top of the task instead of stacking another.
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        }
        // Request code 14 differs from the codes used by build and actionIntent, so this
        // PendingIntent stays separate from those; FLAG_UPDATE_CURRENT replaces the extras of an
        // earlier one with the same code.
        return PendingIntent.getActivity(
            context,
            14,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Throws when no sticky timer occupies the notification, or when that timer has no session
     * baby id. nowMs is taken once and shared by the model, the when time and the chip text, so
     * all three agree.
     */
    fun build(context: Context, babyName: String, nowMs: Long = System.currentTimeMillis()): Notification {
        ensureChannel(context)
        val loc = forAppLanguage(context)
        val type = LiveTimerActions.occupyingStickyType()
            ?: error("没有粘性计时却要发锁屏通知")
        // All text below is resolved through loc, the app-language context, rather than the raw
        // context.
        val state = uiModel(type, babyName, nowMs)

        // contentIntent：点通知打开该计时的记录页。
        val contentIntent = PendingIntent.getActivity(
            context,
            10,
            WidgetLaunch.recordIntent(context, type, state.babyId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Comes from the same snapshot as the chronometer but is static text, so the chip text
        // only changes when the notification is rebuilt.
        val elapsedShort = formatElapsed(state.elapsedMs)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(iconRes(state.type))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
            .setColor(state.accent)
            .setContentTitle(titleOf(loc, state))
            .setContentText(subtitleOf(loc, state))
            .setContentIntent(contentIntent)
            // 展开态使用自定义 RemoteViews。
            .setCustomBigContentView(expandedViews(loc, state))
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

        // 仅计时中走表；when 取计时起点，使系统计时显示已计时长。
        builder.setUsesChronometer(state.running).setShowWhen(state.running)
            .setWhen(nowMs - state.elapsedMs)
        // The extras are patched after build() and the same mutated Notification is returned, so
        // the chip request travels with it.
        return builder.build().also { requestPromotedChip(it, elapsedShort) }
    }

    // API 36 起请求提升为常驻状态栏胶囊，并附上短计时文本。
    private fun requestPromotedChip(notification: Notification, elapsedShort: String) {
        // Older releases return here, leaving a regular ongoing notification without the extra
        // keys.
        if (Build.VERSION.SDK_INT < 36 /* BAKLAVA */) return
        notification.extras.putBoolean(EXTRA_REQUEST_PROMOTED_ONGOING, true)
        notification.extras.putCharSequence(EXTRA_SHORT_CRITICAL_TEXT, elapsedShort)
    }

    /**
     * Each branch reads its timer's state value once, so the fields of one model come from a
     * single consistent read of that timer.
     */
    private fun uiModel(type: String, babyName: String, nowMs: Long): LiveTimerUi = when (type) {
        "breast" -> {
            val s = FeedTimer.state.value
            // checkNotNull throws IllegalStateException with this message, because the content
            // intent cannot be built without a baby id.
            val babyId = checkNotNull(s.sessionBabyId) { "母乳锁屏通知缺少 sessionBabyId" }
            // snapshot supplies per-side seconds for the side values, while elapsedMs is summed
            // separately by breastElapsedMs for the chronometer and the chip.
            val (l, r) = FeedTimer.snapshot(s, nowMs)
            LiveTimerUi(
                type = type,
                running = s.runningSide != null,
                elapsedMs = breastElapsedMs(s.leftSeconds, s.rightSeconds, s.runningSide, s.runningSinceMs, nowMs),
                babyName = babyName,
                startedAtMs = s.sessionStartedAtMs,
                babyId = babyId,
                leftSeconds = l,
                rightSeconds = r,
                runningSide = s.runningSide,
                accent = contextColor(type)
            )
        }

        "custom" -> {
            val s = CustomTimer.state.value
            val babyId = checkNotNull(s.sessionBabyId) { "自定义锁屏通知缺少 sessionBabyId" }
            // The three single-segment timers build the same shape of model; only the breast
            // branch fills the side fields, leaving them null here.
            LiveTimerUi(
                type = type,
                running = s.running,
                elapsedMs = segmentElapsedMs(s.elapsedSec, s.running, s.runningSinceMs, nowMs),
                babyName = babyName,
                startedAtMs = s.sessionStartedAtMs,
                babyId = babyId,
                accent = contextColor(type)
            )
        }

        "walk" -> {
            val s = walkTimer.state.value
            val babyId = checkNotNull(s.sessionBabyId) { "散步锁屏通知缺少 sessionBabyId" }
            LiveTimerUi(
                type = type,
                running = s.running,
                elapsedMs = segmentElapsedMs(s.elapsedSec, s.running, s.runningSinceMs, nowMs),
                babyName = babyName,
                startedAtMs = s.sessionStartedAtMs,
                babyId = babyId,
                accent = contextColor(type)
            )
        }

        "sleep" -> {
            val s = sleepTimer.state.value
            val babyId = checkNotNull(s.sessionBabyId) { "睡眠锁屏通知缺少 sessionBabyId" }
            LiveTimerUi(
                type = type,
                running = s.running,
                elapsedMs = segmentElapsedMs(s.elapsedSec, s.running, s.runningSinceMs, nowMs),
                babyName = babyName,
                startedAtMs = s.sessionStartedAtMs,
                babyId = babyId,
                accent = contextColor(type)
            )
        }

        else -> error("未知锁屏计时类型: $type")
    }

    // 展开态：插图、计时器（Chronometer 自行走秒）、母乳左右两侧、暂停/继续与保存。非母乳隐藏两侧。
    private fun expandedViews(context: Context, model: LiveTimerUi): RemoteViews {
        // A new RemoteViews is made on each build and nothing carries over from the one posted
        // before, so every view state is set explicitly below.
        val rv = RemoteViews(context.packageName, R.layout.live_timer_expanded)
        bindHeader(context, rv, model)
        bindChronometer(rv, R.id.live_elapsed, model)

        if (model.type == "breast") {
            rv.setViewVisibility(R.id.live_sides, View.VISIBLE)
            rv.setTextViewText(R.id.live_left_label, context.getString(R.string.notif_live_left))
            rv.setTextViewText(R.id.live_right_label, context.getString(R.string.notif_live_right))
            // Side values are static text, so unlike the chronometer they stay fixed until the
            // next rebuild; a null side count shows as 0.
            rv.setTextViewText(R.id.live_left_value, formatBreastDuration(model.leftSeconds ?: 0))
            rv.setTextViewText(R.id.live_right_value, formatBreastDuration(model.rightSeconds ?: 0))
            // While a side runs, exactly one chip is drawn highlighted; when paused, runningSide
            // is null, so both are drawn off.
            bindSide(
                context, rv, on = model.runningSide == FeedSide.LEFT,
                R.id.live_left_chip, R.id.live_left_label, R.id.live_left_value
            )
            bindSide(
                context, rv, on = model.runningSide == FeedSide.RIGHT,
                R.id.live_right_chip, R.id.live_right_label, R.id.live_right_value
            )
        } else {
            // Non-breast timers hide the whole side row.
            rv.setViewVisibility(R.id.live_sides, View.GONE)
        }

        // 暂停/继续钮：文案与 intent 都跟随当前运行态。
        val pauseIntent = if (model.running) {
            // Pause and resume use different actions and request codes, so the button switches
            // between two distinct broadcasts as the running state changes.
            actionIntent(context, "com.cyvador.bubbook.LIVE_TIMER_PAUSE", 11)
        } else {
            actionIntent(context, "com.cyvador.bubbook.LIVE_TIMER_RESUME", 12)
        }
        rv.setTextViewText(
            R.id.live_pause,
            context.getString(if (model.running) R.string.action_pause else R.string.action_resume)
        )
        rv.setOnClickPendingIntent(R.id.live_pause, pauseIntent)
        rv.setOnClickPendingIntent(R.id.live_save, actionIntent(context, "com.cyvador.bubbook.LIVE_TIMER_SAVE", 13))
        return rv
    }

    private fun bindSide(context: Context, rv: RemoteViews, on: Boolean, chipId: Int, labelId: Int, valueId: Int) {
        // RemoteViews.setInt invokes the named method on the chip view, swapping its background
        // drawable.
        rv.setInt(chipId, "setBackgroundResource", if (on) R.drawable.live_timer_side_on else R.drawable.live_timer_side)
        val onColor = context.getColor(R.color.live_timer_on_accent)
        rv.setTextColor(labelId, if (on) onColor else context.getColor(R.color.live_timer_muted))
        rv.setTextColor(valueId, if (on) onColor else context.getColor(R.color.live_timer_ink))
    }

    private fun bindHeader(context: Context, rv: RemoteViews, model: LiveTimerUi) {
        // Night mode is read from the given context's configuration, so the illustration colors
        // follow the light or dark mode active at build time.
        val dark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val kind = illustrationOf(model.type)
        // 40 dp converted to pixels; for example, density 2.75 gives 110 px.
        val sizePx = (40 * context.resources.displayMetrics.density).toInt()
        rv.setImageViewBitmap(R.id.live_icon, illustrationBitmap(kind, illustrationFill(kind, dark), appPalette(dark).ink, sizePx))
        rv.setTextViewText(R.id.live_kicker, kicker(context, model))
        // The live dot shows only while the timer is counting.
        rv.setViewVisibility(R.id.live_dot, if (model.running) View.VISIBLE else View.GONE)
        rv.setTextViewText(R.id.live_title, titleOf(context, model))
        rv.setTextViewText(R.id.live_sub, subtitleOf(context, model))
    }

    // Chronometer base = SystemClock.elapsedRealtime() - 已计时长，由系统自行走秒；仅计时中走动。
    private fun bindChronometer(rv: RemoteViews, viewId: Int, model: LiveTimerUi) {
        // For example, elapsedMs 90 000 puts the base 90 s in the past, so the view starts at
        // 01:30 and ticks only when running is true; when paused it stays frozen at that value.
        rv.setChronometer(
            viewId,
            SystemClock.elapsedRealtime() - model.elapsedMs,
            if (model.running) null else formatElapsed(model.elapsedMs),
            model.running
        )
    }

    /**
     * An explicit broadcast to LiveTimerReceiver. The action string picks the operation, and the
     * request code keeps each button's PendingIntent separate.
     */
    private fun actionIntent(context: Context, action: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, LiveTimerReceiver::class.java).setAction(action)
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // 大字标题：按当前动作显示，不带钟点。
    private fun titleOf(context: Context, model: LiveTimerUi): String {
        // Paused is checked before type, so every paused timer shows the same title.
        if (!model.running) return context.getString(R.string.notif_live_paused)
        if (model.type == "sleep") return context.getString(R.string.notif_live_sleeping)
        if (model.type == "breast") return context.getString(R.string.notif_live_nursing)
        if (model.type == "walk") return context.getString(R.string.notif_live_walking)
        if (model.type == "custom") {
            // The custom name is read live from CustomTimer state, not from the model.
            val name = CustomTimer.state.value.name
            return context.getString(R.string.notif_live_custom, name)
        }
        error("未知锁屏计时类型: ${model.type}")
    }

    // 副标题：开始钟点；母乳计时中时前缀正在计时的一侧。
    private fun subtitleOf(context: Context, model: LiveTimerUi): String {
        // startedAtMs is shown in the device's default zone with the H:mm pattern, so a start at
        // 07:05 local time reads 7:05.
        val startTime = startTimeFmt.format(Instant.ofEpochMilli(model.startedAtMs).atZone(ZoneId.systemDefault()).toLocalDateTime())
        val since = context.getString(R.string.notif_live_since, startTime)
        // The side prefix appears only while a breast side is running; a paused breast session
        // shows only the start time.
        return if (model.type == "breast" && model.runningSide != null) {
            val side = context.getString(
                if (model.runningSide == FeedSide.LEFT) R.string.notif_live_left_running
                else R.string.notif_live_right_running
            )
            "$side · $since"
        } else {
            since
        }
    }

    // 主体上方 kicker：项目名 + 宝宝名；自定义项目取自定义名。
    private fun kicker(context: Context, model: LiveTimerUi): String = when (model.type) {
        "sleep" -> context.getString(R.string.notif_live_kicker, context.getString(R.string.record_short_sleep), model.babyName)
        "breast" -> context.getString(R.string.notif_live_kicker, context.getString(R.string.record_short_breast), model.babyName)
        "walk" -> context.getString(R.string.notif_live_kicker, context.getString(R.string.record_short_walk), model.babyName)
        "custom" -> context.getString(
            R.string.notif_live_kicker,
            CustomTimer.state.value.name,
            model.babyName
        )
        else -> error("未知锁屏计时类型: ${model.type}")
    }

    private fun illustrationOf(type: String): IllustrationKind = when (type) {
        "sleep" -> IllustrationKind.Moon
        "walk" -> IllustrationKind.Stroller
        "breast" -> IllustrationKind.Drop
        "custom" -> IllustrationKind.Stroller
        else -> error("未知锁屏计时类型: $type")
    }

    /**
     * Each type has its own small icon, except custom, which reuses the walk drawable. Unknown
     * types throw, as in the other type switches.
     */
    private fun iconRes(type: String): Int = when (type) {
        "sleep" -> R.drawable.ic_live_sleep
        "walk" -> R.drawable.ic_live_walk
        "breast" -> R.drawable.ic_live_breast
        "custom" -> R.drawable.ic_live_walk
        else -> error("未知锁屏计时类型: $type")
    }

    // 通知强调色：自定义取计时自身颜色，其余为固定色。
    private fun contextColor(type: String): Int = when (type) {
        "custom" ->
            Color.parseColor(CustomTimer.state.value.color)

        "sleep" -> 0xFF8B7EAB.toInt()
        "walk" -> 0xFF8EA56C.toInt()
        "breast" -> 0xFFE07A5F.toInt()
        else -> error("未知锁屏计时类型: $type")
    }

    // 胶囊短文本（shortCriticalText 用）：H:MM:SS / MM:SS。
    private fun formatElapsed(elapsedMs: Long): String {
        // Negative elapsed time is clamped to zero. For example, 3 725 000 ms gives 3725 s, with h
        // = 1, m = 2 and s = 5, so the result is "1:02:05"; 65 000 ms gives "01:05".
        val totalSec = (elapsedMs / 1000).toInt().coerceAtLeast(0)
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }

    // 单段计时（自定义/散步/睡眠）：已累计秒 + 当前运行段。
    private fun segmentElapsedMs(elapsedSec: Int, running: Boolean, runningSinceMs: Long, nowMs: Long): Long =
        elapsedSec * 1000L + if (running) (nowMs - runningSinceMs).coerceAtLeast(0L) else 0L

    // 母乳计时：两侧累计相加 + 当前侧运行段。
    private fun breastElapsedMs(
        leftSeconds: Int,
        rightSeconds: Int,
        runningSide: FeedSide?,
        runningSinceMs: Long,
        nowMs: Long
    ): Long = (leftSeconds + rightSeconds) * 1000L +
            if (runningSide != null) (nowMs - runningSinceMs).coerceAtLeast(0L) else 0L

    /**
     * Hours have no leading zero and minutes are zero-padded; subtitleOf uses this for the start
     * time.
     */
    private val startTimeFmt = DateTimeFormatter.ofPattern("H:mm")

    // 锁屏通知的渲染模型；左右秒数与当前侧仅母乳有。
    private data class LiveTimerUi(
        val type: String,
        val running: Boolean,
        val elapsedMs: Long,
        val babyName: String,
        val startedAtMs: Long,
        val babyId: String,
        val leftSeconds: Int? = null,
        val rightSeconds: Int? = null,
        val runningSide: FeedSide? = null,
        val accent: Int
    )
}
