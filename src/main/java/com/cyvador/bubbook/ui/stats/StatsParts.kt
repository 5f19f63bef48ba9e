/*
 * Builds the shared pieces of the stats tab: a header, range tabs, section titles, number-and-unit
 * rows, and chart fills with their legend. The header and the tabs both read StatsWindow.range to
 * pick their text. The DAY range needs selectedDay and the CUSTOM range needs customStart and
 * customEnd, and each branch throws through checkNotNull if these are missing. StatsSectionTitle
 * measures its parts before it composes the final row, so the aside text can drop to a second
 * line. StatNum, StatHm and FactText are RowScope extensions, because they align by baseline
 * inside the caller's Row, such as the FlowRow in StatsFacts.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.ui.babies.formatBabyAge
import com.cyvador.bubbook.ui.babies.parseBabyBirthdayDate
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.CrayonFill
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.TapeTabs
import com.cyvador.bubbook.ui.components.sketch.crayonBar
import com.cyvador.bubbook.ui.components.sketch.illustrationFill
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle

import java.time.LocalDate

/**
 * 统计 Tab 的共享排版素材 —— 页眉、时间范围签条、小节标题。
 */

internal val StatsPageInset = 20.dp     // 统计页内容的左右 inset

/**
 * 统计页眉 —— 第一行为统计范围标题，第二行为宝宝昵称与月龄或日期范围；点标题区打开宝宝选择。
 *
 * [shareActive] 决定分享图标以常色还是淡色显示；[onShare] 为空时不显示分享按钮。
 */
@Composable
fun StatsHeader(
    entity: BabyEntity?,
    window: StatsWindow,
    today: LocalDate,
    onBabiesClick: () -> Unit,
    /** 可向前翻一页。 */
    canPrev: Boolean,
    /** 可向后翻一页。 */
    canNext: Boolean,
    /** 翻页：-1 向前，+1 向后。 */
    onPage: (Int) -> Unit,
    shareActive: Boolean = false,
    onShare: (() -> Unit)? = null
) {
    // The palette comes from a composition local; its night flag picks the moon or sun
    // illustration further down.
    val p = LocalAppPalette.current
    val copy = rememberUiCopy()
    // When no baby is chosen, both lines show placeholder strings and the page arrows are hidden,
    // but the sun or moon and the share button still show.
    val title = if (entity == null) {
        stringResource(R.string.common_select_baby)
    } else {
        statsHeaderTitle(window, copy)
    }
    val sub = if (entity == null) {
        stringResource(R.string.home_no_baby_hint)
    } else {
        statsHeaderSub(entity, window, today, copy)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = StatsPageInset, end = StatsPageInset, top = 10.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // weight(1f) gives the text column only the width left after the arrows, the 42dp
        // illustration and the 44dp share box, so the fixed-size parts keep their size and long
        // titles are cut off with an ellipsis instead; the whole column opens the baby picker.
        Column(
            Modifier
                .weight(1f)
                .appClickable(onClick = onBabiesClick)
        ) {
            // lineHeight 27.5sp is 25sp × 1.1, keeping the two-line title tight.
            Text(
                title,
                color = p.ink,
                fontSize = 25.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 27.5.sp,        // 1.1
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                sub,
                color = p.ink2,
                fontSize = 13.5.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The arrows only report a direction to onPage, -1 for back and 1 for forward; whether a
        // page exists is decided by the caller through canPrev and canNext.
        if (entity != null) {
            // 前后翻页箭头
            Row {
                StatsPageArrow(forward = false, enabled = canPrev) { onPage(-1) }
                StatsPageArrow(forward = true, enabled = canNext) { onPage(1) }
            }
        }
        // At night the moon is tinted mustard; by day the sun keeps its default colour.
        if (p.night) Illustration(IllustrationKind.Moon, 42.dp, fillColor = p.mustard)
        else Illustration(IllustrationKind.Sun, 42.dp)
        // 分享按钮（仅在提供 onShare 时显示）
        onShare?.let { share ->
            val shareDesc = stringResource(R.string.share_open_card)
            // The icon itself has no description, so this 44dp box carries the accessibility label
            // and the test tag.
            Box(
                Modifier
                    .size(44.dp)
                    .appClickable(pressScale = 0.90f, onClick = share)
                    .semantics { contentDescription = shareDesc }
                    .testTag("action_stats_share"),
                contentAlignment = Alignment.Center
            ) {
                // shareActive changes only the tint; the box stays clickable either way.
                Icon(
                    LucideIcons.Share2, null, modifier = Modifier.size(20.dp),
                    tint = if (shareActive) p.ink else p.ink3.copy(alpha = 0.5f)
                )
            }
        }
    }
}

/** 统计翻页箭头 —— 不可用时变淡且不响应点击。 */
@Composable
private fun StatsPageArrow(forward: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val p = LocalAppPalette.current
    val desc =
        stringResource(if (forward) R.string.stats_page_next else R.string.stats_page_prev)
    // When the arrow is disabled, no click modifier is added, so taps do nothing, but the
    // description and test tag stay, so tests can still find it.
    Box(
        Modifier
            .size(44.dp)
            .then(if (enabled) Modifier.appClickable(pressScale = 0.90f, onClick = onClick) else Modifier)
            .semantics { contentDescription = desc }
            .testTag(if (forward) "action_stats_page_next" else "action_stats_page_prev"),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            if (forward) LucideIcons.ChevronRight else LucideIcons.ChevronLeft, null,
            modifier = Modifier.size(22.dp),
            tint = if (enabled) p.ink2 else p.ink3.copy(alpha = 0.5f)
        )
    }
}

// 页眉标题：按统计范围显示
internal fun statsHeaderTitle(window: StatsWindow, copy: UiCopy): String = when (window.range) {
    // Each range resolves through copy; DAY formats the chosen day's monthValue and dayOfMonth,
    // and CUSTOM hands both ends to statsSpanLabel.
    StatsRange.TODAY -> copy(R.string.stats_range_today)
    StatsRange.LAST_7 -> copy(R.string.stats_range_7)
    StatsRange.LAST_30 -> copy(R.string.stats_range_30)
    StatsRange.DAY -> {
        // checkNotNull throws IllegalStateException with this message when a DAY window has no
        // selected day.
        val d = checkNotNull(window.selectedDay) { "DAY 窗口缺少 selectedDay" }
        copy(R.string.date_month_day, d.monthValue, d.dayOfMonth)
    }
    StatsRange.CUSTOM -> statsSpanLabel(
        checkNotNull(window.customStart) { "区间缺少开始日" },
        checkNotNull(window.customEnd) { "区间缺少结束日" }
    )
}

/** 页眉副标题 —— 宝宝昵称 · 月龄或日期范围；所选日早于生日时改显星期。 */
internal fun statsHeaderSub(baby: BabyEntity, window: StatsWindow, today: LocalDate, copy: UiCopy): String {
    // The aligned part that follows the nickname: the baby's age for TODAY, a date span for the
    // rolling ranges, and the age on the chosen day for DAY.
    val align = when (window.range) {
        StatsRange.TODAY -> formatBabyAge(baby, copy, today)
        // Both ends are inclusive: today minus 6 through today is 7 days, and minus 29 below gives
        // 30 days; dateSpan glues each date's characters with word joiners so no date is split
        // across lines.
        StatsRange.LAST_7 -> dateSpan(today.minusDays(6), today, copy)
        StatsRange.LAST_30 -> dateSpan(today.minusDays(29), today, copy)
        StatsRange.DAY -> {
            val d = checkNotNull(window.selectedDay) { "DAY 窗口缺少 selectedDay" }
            // The birthday string is parsed here; a day before birth has no age, so its weekday
            // label is shown.
            val born = parseBabyBirthdayDate(baby.birthday)
            if (d.isBefore(born)) {
                // 出生前没有月龄，改显该日星期
                statsWeekdayLabel(d, copy)
            } else {
                formatBabyAge(baby, copy, d)
            }
        }
        StatsRange.CUSTOM -> {
            val start = checkNotNull(window.customStart) { "区间缺少开始日" }
            val end = checkNotNull(window.customEnd) { "区间缺少结束日" }
            dateSpan(start, end, copy)
        }
    }
    // The nickname goes first and the aligned text second, both joined by the stats_dot_join
    // resource.
    return copy(R.string.stats_dot_join, baby.nickName, align)
}

/** 起止日期，以「–」连接。 */
private fun dateSpan(start: LocalDate, end: LocalDate, copy: UiCopy): String =
    "${copy(R.string.date_month_day, start.monthValue, start.dayOfMonth).keepDateTogether()}" +
        " – ${copy(R.string.date_month_day, end.monthValue, end.dayOfMonth).keepDateTogether()}"

// 字符之间插入 word joiner，避免日期被拆到两行
private fun String.keepDateTogether(): String =
    toList().joinToString(separator = "\u2060")

/**
 * Shows three fixed range tabs plus a fourth tab that opens the day or range picker instead of
 * selecting a range directly.
 */
@Composable
fun StatsRangeTabs(window: StatsWindow, onSelect: (StatsRange) -> Unit, onPickDay: () -> Unit) {
    // This order must match the first three entries of tabs and tabTags, because a tab index is
    // used directly as an index into ranges.
    val ranges = listOf(StatsRange.TODAY, StatsRange.LAST_7, StatsRange.LAST_30)
    // 末标 = 任选日期或当前自定义区间
    val pickLabel = when (window.range) {
        // The fixed ranges give no label, so the fourth tab falls back to the generic pick-day
        // string.
        StatsRange.TODAY, StatsRange.LAST_7, StatsRange.LAST_30 -> null
        StatsRange.DAY -> {
            // The DAY label is built from plain numbers with no resource; for example, month 3 and
            // day 5 give "3/5".
            val d = checkNotNull(window.selectedDay) { "DAY 窗口缺少 selectedDay" }
            "${d.monthValue}/${d.dayOfMonth}"
        }
        StatsRange.CUSTOM -> {
            val start = checkNotNull(window.customStart) { "区间缺少开始日" }
            val end = checkNotNull(window.customEnd) { "区间缺少结束日" }
            statsSpanLabel(start, end)
        }
    }
    val tabs = listOf(
        stringResource(R.string.stats_range_today),
        stringResource(R.string.stats_range_7),
        stringResource(R.string.stats_range_30),
        pickLabel ?: stringResource(R.string.stats_tab_pick_day)
    )
    // For DAY or CUSTOM, indexOfFirst returns -1, takeIf drops it, and the fourth tab (index 3) is
    // highlighted.
    val activeIdx = ranges.indexOfFirst { it == window.range }.takeIf { it >= 0 } ?: 3
    val tabTags = listOf(
        "screen_stats_range_today",
        "screen_stats_range_last7",
        "screen_stats_range_last30",
        "action_stats_pick_day",
    )
    // tabs, tabTags and trailingIcons must all keep four entries, since TapeTabs indexes them by
    // the same tab index.
    TapeTabs(
        options = tabs,
        selectedIndex = activeIdx,
        onSelect = { idx ->
            if (idx == 3) onPickDay()
            else onSelect(ranges[idx])
        },
        optionTestTag = { i -> tabTags[i] },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        fill = true,
    )
}

// ─────────────────────────────────────────────────────────
// 小节标题
// ─────────────────────────────────────────────────────────

/**
 * 统计小节统一标题 —— 插画 + 18sp 粗体标题，可带右侧说明 [aside] 与最右槽位 [trailing]。
 * 一行放不下时，说明文字移到第二行。
 */
@Composable
fun StatsSectionTitle(
    kind: IllustrationKind,
    text: String,
    modifier: Modifier = Modifier,
    aside: String? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null
) {
    // The palette is read once outside the layout block and passed into every subcomposed slot.
    val p = LocalAppPalette.current
    val gap = 8.dp
    // Each slot key composes once per measure pass: "head", "aside" and "trail" are measured only
    // to get their widths and are never placed, while "title" is the one placed.
    SubcomposeLayout(modifier.fillMaxWidth()) { constraints ->
        val gapPx = gap.roundToPx()
        // 各段按自然宽度各量一次，用来判断一行是否放得下
        val headW = subcompose("head") {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) { SectionTitleHead(kind, text, p) }
        }.first().measure(Constraints(maxWidth = Int.MAX_VALUE)).width
        val asideW = aside?.let {
            subcompose("aside") {
                Text(it, color = p.ink2, fontSize = 13.5.sp, lineHeight = 13.5.sp, maxLines = 1)
            }.first().measure(Constraints(maxWidth = Int.MAX_VALUE)).width
        } ?: 0
        // trailing needs a RowScope, so it is wrapped in a Row just to be measured.
        val trailW = trailing?.let { trail ->
            subcompose("trail") { Row { trail() } }
                .first().measure(Constraints(maxWidth = Int.MAX_VALUE)).width
        } ?: 0
        // Counts the optional parts on the right.
        val sideCount = (if (aside != null) 1 else 0) + (if (trailing != null) 1 else 0)
        // The gap count matches SectionTitleRow's spaced children, head, spacer and the side
        // parts; for example, head 200px, aside 80px and trail 40px with an 8px gap need 320 + 8 ×
        // 3 = 344px.
        val needed = headW + asideW + trailW + (if (sideCount == 0) 0 else gapPx * (sideCount + 1))
        // Only the aside can move down; if head and trailing alone overflow, the title stays on
        // one row.
        val narrow = aside != null && needed > constraints.maxWidth
        val content = subcompose("title") {
            // In the narrow layout, trailing stays on the first row and the aside moves under it.
            if (narrow && aside != null) {
                Column {
                    SectionTitleRow(kind, text, p, trailing = trailing)
                    Text(aside, color = p.ink2, fontSize = 13.5.sp, lineHeight = 13.5.sp, maxLines = 1)
                }
            } else {
                SectionTitleRow(kind, text, p, aside, trailing)
            }
        }.first()
        // The final content is measured with the incoming constraints, and the layout takes its
        // size.
        val title = content.measure(constraints)
        layout(title.width, title.height) { title.place(0, 0) }
    }
}

/**
 * Emits two children with no container of their own, so every caller must put it inside a Row.
 */
@Composable
private fun SectionTitleHead(kind: IllustrationKind, text: String, p: AppPalette) {
    Illustration(kind, 24.dp)
    Text(
        text, color = p.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold,
        lineHeight = 18.sp, maxLines = 1
    )
}

/** 标题单行排法：插画与标题靠左，说明与尾部槽位靠右。 */
@Composable
private fun SectionTitleRow(
    kind: IllustrationKind,
    text: String,
    p: AppPalette,
    aside: String? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SectionTitleHead(kind, text, p)
        // The weighted spacer pushes the aside and trailing parts to the right edge.
        Spacer(Modifier.weight(1f))
        if (aside != null) {
            Text(aside, color = p.ink2, fontSize = 13.5.sp, lineHeight = 13.5.sp, maxLines = 1)
        }
        // trailing is invoked with this Row's scope, so its children join the same row.
        trailing?.invoke(this)
    }
}

/** 数字 + 单位：数字用数字字体，单位按基线对齐；[numberSize]/[unitSize] 分设两级字号。 */
@Composable
fun RowScope.StatNum(
    number: String,
    u: String?,
    numberSize: TextUnit = 22.sp,
    unitSize: TextUnit = 14.sp
) {
    val p = LocalAppPalette.current
    // Alignment by baseline needs the caller's RowScope, so a number and unit of different sizes
    // share one text baseline; a lineHeight of 1.em keeps the number box as tall as its font.
    Text(
        number,
        style = scrapNumStyle(numberSize, p.ink).copy(
            fontFeatureSettings = appNumFontFeatures,
            lineHeight = 1.em
        ),
        modifier = Modifier.alignByBaseline(),
        maxLines = 1
    )
    // With a null unit, only the number is drawn.
    if (u != null) {
        Text(
            u,
            color = p.ink2,
            fontSize = unitSize,
            lineHeight = unitSize,
            maxLines = 1,
            modifier = Modifier
                .alignByBaseline()
                .padding(start = 1.dp, end = 2.dp)
        )
    }
}

@Composable
fun RowScope.StatHm(totalMin: Int, numberSize: TextUnit = 22.sp, unitSize: TextUnit = 14.sp) {
    // Splits minutes into hours and minutes: 135 gives "2 h 15 min", 120 gives "2 h" with no
    // minute part, and 45 or 0 give minutes only.
    val h = totalMin / 60
    val m = totalMin % 60
    if (h > 0) {
        StatNum(h.toString(), stringResource(R.string.stats_unit_hours), numberSize, unitSize)
        if (m > 0) StatNum(m.toString(), stringResource(R.string.stats_unit_minute), numberSize, unitSize)
    } else {
        StatNum(m.toString(), stringResource(R.string.stats_unit_minute), numberSize, unitSize)
    }
}

/** 横排数字签条容器 —— 走 FlowRow：放不下时整项换到下一行。 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun StatsFacts(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // SpaceBetween spreads the items across each row, and an item that does not fit moves whole to
    // the next row, aligned to the bottom.
    FlowRow(
        modifier.fillMaxWidth().padding(horizontal = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) { content() }
}

@Composable
fun RowScope.FactText(text: String) {
    // Uses the same baseline alignment as StatNum, so labels sit on the numbers' baseline.
    val p = LocalAppPalette.current
    Text(
        text, color = p.ink2, fontSize = 14.sp, lineHeight = 14.sp,
        modifier = Modifier.alignByBaseline(),
        maxLines = 1
    )
}

// ─────────────────────────────────────────────────────────
// 图表填充 / 图例
// ─────────────────────────────────────────────────────────

internal fun breastFill(p: AppPalette): CrayonFill = CrayonFill.Hatch(p.coral, 40f)

/**
 * The when covers every BottleStatKind; formula hatches at -40 while breast feeding hatches at 40,
 * and water takes the bottle illustration fill for the current night flag.
 */
internal fun bottleKindFill(kind: BottleStatKind, p: AppPalette): CrayonFill = when (kind) {
    BottleStatKind.Formula -> CrayonFill.Hatch(p.indigo, -40f)
    BottleStatKind.Water -> CrayonFill.Flat(illustrationFill(IllustrationKind.Bottle, p.night))
    BottleStatKind.Bag -> CrayonFill.Flat(p.bottleBag)
    BottleStatKind.Custom -> CrayonFill.Flat(p.bottleCustom)
}

/** 图例色块 —— 12×10 蜡笔条，墨色描边。 */
@Composable
fun StatsSwatch(fill: CrayonFill, index: Int) {
    val p = LocalAppPalette.current
    // The fill, ink outline and index go to crayonBar together with the fixed sizes; the swatch is
    // drawn by this modifier alone.
    val m = Modifier
        .size(width = 12.dp, height = 10.dp)
        .crayonBar(fill, p.ink, index, 1.2.dp, 2.dp, 0.7.dp, 8.dp)
    Box(m)
}

/** 图例项 —— [StatsSwatch] + 12.5sp 文字。 */
@Composable
fun StatsLegendItem(fill: CrayonFill, label: String, index: Int) {
    // The swatch and the label are centred vertically with a 3dp gap between them.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        StatsSwatch(fill, index)
        Spacer(Modifier.width(3.dp))
        val p = LocalAppPalette.current
        // The label stays on one line.
        Text(
            label, color = p.ink2, fontSize = 12.5.sp, lineHeight = 12.5.sp,
            maxLines = 1
        )
    }
}
