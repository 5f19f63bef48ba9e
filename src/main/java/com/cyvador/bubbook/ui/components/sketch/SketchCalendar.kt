/*
 * Renders a hand-drawn style month calendar in Compose: a navigation row, a weekday header, then a
 * fixed grid of six rows of seven day cells. The caller supplies the 42 prepared cells together
 * with the selected date or range, today, and the marked dates. SketchCalendar works out per-cell
 * flags and passes them to DayCell, which paints a range band, an entry dot and a pen circle
 * behind the day number. The composable keeps no state of its own, so month changes and day picks
 * reach the caller only through onPrev, onNext and onSelect.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.CalendarDayCell
import com.cyvador.bubbook.ui.components.CalendarMonthLogic
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle

import java.time.LocalDate
import java.time.YearMonth

/**
 * Sketch 风格月历：月份导航 + 周表头 + 42 格（固定 6 行）。
 * 翻页只换 cells，格子数不变，高度不跳。
 *
 * 选中日用一根歪的珊瑚色笔圈；今日数字打马克笔高光。
 * 区间模式：区间内日染芥末低饱和带。
 *
 * @param rangeStart 与 [rangeEnd] 同时不空走区间；同时为空走单日（[date]）。
 * @param marked 需打小圆点的日期。
 */
@Composable
fun SketchCalendar(
    month: YearMonth,
    cells: List<CalendarDayCell>,
    date: LocalDate?,
    today: LocalDate,
    canPrev: Boolean,
    canNext: Boolean,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onSelect: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
    marked: Set<LocalDate> = emptySet(),
    rangeStart: LocalDate? = null,
    rangeEnd: LocalDate? = null,
) {
    // Forty-two is six rows of seven, so chunked(7) below always yields exactly six full weeks;
    // any other size throws IllegalArgumentException before anything is drawn.
    require(cells.size == 42) { "月历必须是 42 格，实际 ${cells.size}" }
    // 区间模式：两端必须同时给
    check((rangeStart == null) == (rangeEnd == null)) { "区间两端必须同时给" }
    val p = LocalAppPalette.current

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 月份导航：[‹] 年月 [›]；不可翻时箭头变灰
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both arrows are fixed 44dp boxes, and the label takes the remaining width with
            // weight(1f), so the year-month text stays centred between them.
            MonthArrow(next = false, enabled = canPrev, onClick = onPrev)
            Text(
                text = CalendarMonthLogic.yearMonthLabel(month, rememberUiCopy()),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = scrapNumStyle(fontSize = 18.sp, color = p.ink).copy(
                    fontFeatureSettings = appNumFontFeatures,
                ),
            )
            MonthArrow(next = true, enabled = canNext, onClick = onNext)
        }

        // 周表头
        Row(Modifier.fillMaxWidth()) {
            // Each header Text gets weight(1f), the same as each DayCell, so header columns line
            // up with the grid columns.
            CalendarMonthLogic.WEEKDAY_RES.forEach { r ->
                Text(
                    text = stringResource(r),
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = 4.dp, bottom = 6.dp),
                    textAlign = TextAlign.Center,
                    color = p.ink3,
                    fontSize = 13.sp,
                )
            }
        }

        // Splitting the 42 cells into groups of seven gives one Row per week.
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                week.forEach { cell ->
                    val active = cell.inMonth && when {
                        // In range mode both endpoints are circled and date is ignored; for a
                        // 3rd–9th range, only the 3rd and 9th are active. In single mode a null
                        // date matches no cell.
                        rangeStart != null -> cell.date == rangeStart || cell.date == rangeEnd
                        else -> cell.date == date
                    }
                    // The band includes both ends, so 3rd–9th shades seven cells; a one-day range
                    // with start equal to end gets no band, only the circle.
                    val inRange = rangeStart != null && rangeEnd != null &&
                        rangeStart != rangeEnd &&
                        cell.inMonth && !cell.date.isBefore(rangeStart) &&
                        !cell.date.isAfter(rangeEnd)
                    // Every flag also requires inMonth, so padding cells from neighbouring months
                    // never show a selection, today mark or dot, even when their dates match.
                    DayCell(
                        cell = cell,
                        active = active,
                        inRange = inRange,
                        isToday = cell.inMonth && cell.date == today,
                        hasEntries = cell.inMonth && cell.date in marked,
                        onSelect = onSelect,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun MonthArrow(next: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val p = LocalAppPalette.current
    // The same direction flag picks the screen-reader label, because the Icon below has no
    // description of its own.
    val label = stringResource(
        if (next) R.string.copy_next_month else R.string.copy_previous_month
    )
    // When disabled, the click modifier is left out entirely, but the box keeps its 44dp size, so
    // the title does not shift.
    Box(
        modifier = Modifier
            .size(44.dp)
            .then(
                if (enabled) Modifier.appClickable(pressScale = 0.9f, onClick = onClick)
                else Modifier
            )
            // 自绘箭头，补读屏描述
            .semantics { contentDescription = label }
            .testTag(if (next) "action_calendar_next_month" else "action_calendar_prev_month"),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled arrow is tinted ink3 at half alpha instead of ink2.
        Icon(
            imageVector = if (next) LucideIcons.ChevronRight else LucideIcons.ChevronLeft,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (enabled) p.ink2 else p.ink3.copy(alpha = 0.5f),
        )
    }
}

/**
 * A cell is clickable only when it is in the month and enabled, and a tap sends its own date to
 * onSelect.
 */
@Composable
private fun DayCell(
    cell: CalendarDayCell,
    active: Boolean,
    inRange: Boolean,
    isToday: Boolean,
    hasEntries: Boolean,
    onSelect: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = LocalAppPalette.current
    // 占位格与停用格不可点
    val clickable = cell.inMonth && cell.enabled
    // Padding cells are drawn faded, disabled in-month cells use plain ink3, and all other cells
    // use full ink.
    val color = when {
        !cell.inMonth -> p.ink3.copy(alpha = 0.55f)
        !cell.enabled -> p.ink3
        else -> p.ink
    }
    // Everything inside drawBehind paints under the Text content in this order: band, then dot,
    // then circle, so the circle sits on top of the band.
    Box(
        modifier = modifier
            .height(44.dp)
            .drawBehind {
                // 区间芥末低饱和带：整格一条，上下各缩 6dp
                if (inRange) {
                    // The band spans the full cell width; in a 44dp-tall cell it is 32dp high,
                    // running from 6dp to 38dp.
                    drawRect(
                        color = p.mustard.copy(alpha = 0.22f),
                        topLeft = Offset(0f, 6.dp.toPx()),
                        size = size.copy(height = size.height - 12.dp.toPx()),
                    )
                }
                // 标记日：底部珊瑚色小圆点
                if (hasEntries) {
                    // A 2dp-radius dot is centred horizontally, 7dp above the bottom edge; in a
                    // 44dp cell that puts it at 37dp.
                    drawCircle(
                        color = p.coral.copy(alpha = 0.75f),
                        radius = 2.dp.toPx(),
                        center = Offset(size.width / 2f, size.height - 7.dp.toPx()),
                    )
                }
                // 选中日：歪笔圈包数字
                if (active) {
                    // The circle fits into a square whose side is the smaller of width minus 8dp
                    // and height minus 4dp. For a 50×44dp cell that is min(42, 40) = 40dp.
                    val min = minOf(size.width - 8.dp.toPx(), size.height - 4.dp.toPx())
                    // The path is drawn in 44-unit coordinates, so s converts path units to
                    // pixels. In the 40dp example, s is the pixel size of 40dp divided by 44.
                    val s = min / 44f
                    // This offset centres the square in the cell; in the 50×44dp example it is 5dp
                    // from the left and 2dp from the top.
                    translate(
                        left = (size.width - min) / 2f,
                        top = (size.height - min) / 2f,
                    ) {
                        // Scaling about Offset.Zero happens after the translate, so the scaled
                        // circle grows from the square's top-left corner and stays inside it.
                        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
                            // The stroke width is given in path units before scaling, so it is
                            // divided by s to come out at 2dp on screen.
                            drawPath(
                                path = penCircle,
                                color = p.coral,
                                style = Stroke(
                                    // 笔画视觉粗细固定 2dp，反算到 stroke width
                                    width = 2.dp.toPx() / s,
                                    cap = StrokeCap.Round,
                                ),
                            )
                        }
                    }
                }
            }
            .then(
                if (clickable) Modifier.appClickable(pressScale = 0.9f) { onSelect(cell.date) }
                else Modifier
            )
            // 当月格才挂测试锚点
            .then(
                if (cell.inMonth) Modifier.testTag("action_calendar_day_${cell.date}")
                else Modifier
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Today's number gets a mustard highlighter behind it, and an active day's number is bold
        // instead of medium weight.
        Text(
            text = cell.date.dayOfMonth.toString(),
            // 今日：数字打马克笔高光
            modifier = if (isToday) Modifier.highlighter(color = p.mustard.copy(alpha = 0.6f))
            else Modifier,
            style = scrapNumStyle(fontSize = 17.sp, color = color).copy(
                fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                fontFeatureSettings = appNumFontFeatures,
            ),
        )
    }
}

// 选中日的手绘歪圈，按 44×44 坐标系绘制，绘制时缩放到格子大小
private val penCircle = PathParser()
    .parsePathString("M22 3 C34 2 42 12 41 23 C40 35 30 42 20 41 C9 40 2 31 3 20 C4 11 12 4 24 5")
    .toPath()
