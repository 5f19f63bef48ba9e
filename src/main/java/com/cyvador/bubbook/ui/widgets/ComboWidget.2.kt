/*
 * Supplies the sizes, layout choice and shared card frame for a widget that holds three
 * caller-supplied slots: feed, diaper and sleep. comboWidgetSizes lists the only two supported
 * sizes, and comboWidgetLayoutMode accepts exactly those heights, so the two must change together.
 * ComboLayout draws an optional header row and then stacks the three slots vertically when wide,
 * or places them side by side otherwise. The private helpers check whether the feed timer has a
 * started session for a given baby and read a stored feed-mode override from preferences.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.defaultWeight
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.feed.FeedTimerState

/**
 * 喂奶 / 换尿布 / 休眠三合一大组件,可调整为 3 列小组件或 3 行大组件。
 */
internal val comboWidgetSizes = setOf(
    DpSize(250.dp, 110.dp),
    DpSize(250.dp, 180.dp),
)

// 按高度选择布局：110dp 为三列,180dp 为三行,其他高度报错。
internal fun comboWidgetLayoutMode(
    height: Dp,
) = when (height) {
    // Dp equality is exact, so a height such as 111.dp reaches the else branch and error throws
    // IllegalStateException.
    110.dp -> ComboLayoutMode.CompactColumns
    180.dp -> ComboLayoutMode.ExpandedRows
    else -> error("未知三合一小组件高度：$height")
}

/** 该宝宝有已开始的喂奶计时会话时为 true。 */
private fun comboBreastLocked(timer: FeedTimerState, babyId: String?) =
    babyId != null && timer.sessionBabyId == babyId && timer.started

/**
 * A missing key yields null, while a stored string that names no ComboFeedMode constant makes
 * valueOf throw IllegalArgumentException.
 */
private fun comboFeedOverride(prefs: Preferences): ComboFeedMode? =
    prefs[comboFeedOverrideKey]?.let(ComboFeedMode::valueOf)

// wide 时最后一次喂奶时间与名称同行显示。
@Composable
internal fun ComboLayout(
    wide: Boolean,
    name: String,
    multipleBabies: Boolean,
    lastFeedMs: Long,
    feed: @Composable () -> Unit,
    diaper: @Composable () -> Unit,
    sleep: @Composable () -> Unit,
) {
    val theme = LocalWidgetGlanceTheme.current
    WidgetCard(radius = 7.dp) {
        // The header shows in wide mode or when there are several babies, so a single baby in
        // compact mode gets no name row and the slots take the full height.
        if (wide || multipleBabies) {
            Row(
                modifier = GlanceModifier.fillMaxWidth()
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = name,
                    style = TextStyle(
                        color = ColorProvider(theme.ink),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    maxLines = 1,
                )
                // A lastFeedMs of zero or less means there is no time to show; the weighted spacer
                // pushes the time text to the right edge.
                if (wide && lastFeedMs > 0L) {
                    Spacer(GlanceModifier.defaultWeight())
                    Text(
                        text = widgetString(R.string.widget_combo_last_feed, formatWidgetHm(lastFeedMs)),
                        style = TextStyle(
                            color = ColorProvider(theme.ink2),
                            fontSize = 10.sp,
                        ),
                        maxLines = 1,
                    )
                }
            }
            Spacer(GlanceModifier.height(4.dp))
        }
        if (wide) {
            // Equal default weights split the height left after the header and the two 5dp gaps
            // evenly among the three boxes.
            Box(GlanceModifier.defaultWeight().fillMaxWidth()) { feed() }
            Spacer(GlanceModifier.height(5.dp))
            Box(GlanceModifier.defaultWeight().fillMaxWidth()) { diaper() }
            Spacer(GlanceModifier.height(5.dp))
            Box(GlanceModifier.defaultWeight().fillMaxWidth()) { sleep() }
        } else {
            // The row fills the remaining card height, and its three equal-weight boxes share the
            // width left after two 5dp spacers.
            Row(GlanceModifier.defaultWeight().fillMaxWidth()) {
                Box(GlanceModifier.defaultWeight().fillMaxHeight()) { feed() }
                Spacer(GlanceModifier.width(5.dp))
                Box(GlanceModifier.defaultWeight().fillMaxHeight()) { diaper() }
                Spacer(GlanceModifier.width(5.dp))
                Box(GlanceModifier.defaultWeight().fillMaxHeight()) { sleep() }
            }
        }
    }
}
