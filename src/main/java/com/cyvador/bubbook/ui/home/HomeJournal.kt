/*
 * Renders the home timeline as a ruled notebook: a day header with a taped date label and an
 * optional summary, and one row per timeline entry that spans one to three ruled lines.
 * HomeDayHeader measures text to decide whether the weekday-extended date still fits beside the
 * summary. HomeJournalRow wraps JournalLines either in a plain clickable box or in a
 * SwipeRevealAction, depending on allowsSwipeDelete. JournalLines asks journalRowCount and
 * journalNoteRow how many lines to draw and where the note goes, then fills each line.
 * journalPaper draws the shared paper, and freshMark adds a one-shot highlight to new rows.
 * Several helpers throw on unhandled type keys, live statuses, line indices or missing notes, so
 * the entries passed in must stay within those cases.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.material3.LocalTextStyle

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.SwipeRevealAction
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.Stamp
import com.cyvador.bubbook.ui.components.sketch.TypeGlyph
import com.cyvador.bubbook.ui.components.sketch.tapeIn
import com.cyvador.bubbook.ui.components.sketch.tapeShape
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.record.dayWithWeekday
import com.cyvador.bubbook.ui.record.formatHm
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LucideIcons
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import com.cyvador.bubbook.ui.theme.appNumStyle
import com.cyvador.bubbook.ui.theme.scrapNumStyle

import java.time.LocalDate

import kotlinx.coroutines.delay

/**
 * 首页手帐视图的渲染组件：日期标题与横线本样式的记录行。
 */

/** 页眉标签距左缘的内边距。 */
private val headerLabelInset = 18.dp

/** 进行中条目的测试标签；未知类型直接报错。 */
fun timelineLiveTestTag(entry: TimelineEntry): String = when (entry.typeKey) {
    "breast" -> "item_timeline_live_breast"
    "custom" -> "item_timeline_live_custom"
    "walk" -> "item_timeline_live_walk"
    "sleep" -> "item_timeline_live_sleep"
    else -> error("未知进行中类型: ${entry.typeKey}")
}

/**
 * 手帐日期标题：左下为胶带样日期标签，右下为本段摘要。
 * 宽度不足以放下带星期的日期时，只显示日期标签。
 */
@Composable
fun HomeDayHeader(
    section: DaySection,
    modifier: Modifier = Modifier,
    entrance: Boolean = false,
    labelDelayMillis: Int = 160,
) {
    val p = LocalAppPalette.current
    val copy = rememberUiCopy()
    // An empty section gets no summary, so no width is reserved for one on the right.
    val rightText = if (section.entries.isEmpty()) null else sectionSummary(section.entries, copy)
    // The candidate label adds the weekday of the section's epoch day; it is used only if the
    // measurement below shows it fits.
    val fullLabel = dayWithWeekday(section.label, LocalDate.ofEpochDay(section.epochDay), copy)
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 30.dp)
            .journalPaper(),
    ) {
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        val bodyStyle = LocalTextStyle.current
        // Measures the text as one line with the ambient body style, overriding only size and
        // weight, and converts the pixel width to Dp so it can be compared with maxWidth.
        fun sketchWidth(text: String, size: Float, weight: FontWeight? = null): Dp = with(density) {
            measurer.measure(
                text = text,
                style = bodyStyle.copy(fontSize = size.sp, fontWeight = weight),
                maxLines = 1,
            ).size.width.toDp()
        }
        // The label is recomputed only when the texts, the available width, the density or the
        // body style change, so text is not measured again on every recomposition.
        val labelText = remember(fullLabel, section.label, rightText, this.maxWidth, density, bodyStyle) {
            // The summary width is reserved together with its 20dp end padding; with no summary
            // nothing is reserved.
            val summarySpace = rightText?.let { sketchWidth(it, 13.5f) + 20.dp } ?: 0.dp
            // 扣除摘要、左内边距、胶带内边距与间隙后剩余的标签宽度
            val rightBand = this.maxWidth - summarySpace - 18.dp - 32.dp - 10.dp
            // The subtracted 18dp matches headerLabelInset and the 32dp matches the tape's 16dp
            // padding on each side. For example, with a 360dp width and a 80dp summary,
            // summarySpace is 100dp and rightBand is 200dp; a 210dp full label falls back to
            // section.label.
            if (sketchWidth(fullLabel, 16f, FontWeight.Medium) <= rightBand) fullLabel else section.label
        }
        // Order matters: the outer padding places the tape, then the optional entrance animation
        // and the -2° tilt apply, and the background comes after the rotation so the tape shape
        // tilts with the text.
        Text(
            text = labelText,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = headerLabelInset, bottom = 4.dp)
                .then(if (entrance) Modifier.tapeIn(labelDelayMillis) else Modifier)
                .graphicsLayer { rotationZ = -2f }
                .background(
                    (if (p.night) p.indigo else p.sage).copy(alpha = if (p.night) 0.5f else 0.55f),
                    tapeShape,
                )
                .padding(horizontal = 16.dp, vertical = 2.dp),
            color = p.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            softWrap = false,
            maxLines = 1,
        )
        // The summary is anchored bottom-end and kept to one line; its width was already reserved
        // when the label was chosen.
        rightText?.let {
            Text(
                text = it,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 20.dp, bottom = 6.dp),
                color = p.ink2,
                fontSize = 13.5.sp,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/** 时间线手帐行；允许滑动删除的条目外包一层滑动操作。 */
@Composable
fun HomeJournalRow(
    entry: TimelineEntry,
    onSwipeAction: () -> Unit,
    onClick: () -> Unit,
    rowIndex: Int = 0,
    swipeEpoch: Int = 0,
    fresh: Boolean = false,
    showRecorder: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val p = LocalAppPalette.current
    // In-progress rows take a per-type live tag, which throws for types without one; all other
    // rows are tagged by id.
    val cardTag = if (entry.inProgress) timelineLiveTestTag(entry)
    else "item_trace_${entry.id}"
    // The body is built once and reused by both the plain and the swipeable branch, so highlight
    // and tagging behave the same in both.
    val rowBody: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(p.bg)
                .then(if (fresh) Modifier.freshMark() else Modifier)
                .testTag(cardTag),
        ) {
            JournalLines(entry, showRecorder)
        }
    }
    // Rows that cannot be swiped get a plain clickable box, and the early return skips the swipe
    // setup.
    if (!entry.allowsSwipeDelete()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(modifier)
                .appClickable(onClick = onClick),
            contentAlignment = Alignment.TopStart,
        ) {
            rowBody()
        }
        return
    }

    val isVaccine = entry.typeKey == "vaccine"
    // 接种为撤销，进行中为放弃，其余为删除。
    val labelRes = when {
        isVaccine -> R.string.swipe_revoke
        entry.inProgress -> R.string.swipe_abandon
        else -> R.string.swipe_delete
    }
    // The same label serves as content description and open-combo label; only vaccine gets the
    // undo icon and revoke tag, while abandon and delete share the trash icon and delete tag.
    SwipeRevealAction(
        actionIcon = if (isVaccine) LucideIcons.Undo2 else LucideIcons.Trash2,
        actionContentDescription = stringResource(labelRes),
        actionTestTag = if (isVaccine) "action_timeline_swipe_revoke" else "action_timeline_swipe_delete",
        onTriggered = onSwipeAction,
        modifier = Modifier.fillMaxWidth().then(modifier),
        collapseSignal = swipeEpoch,
        onContentClick = onClick,
        contentText = stringResource(labelRes),
        content = { rowBody() },
    )
}

@Composable
private fun JournalLines(entry: TimelineEntry, showRecorder: Boolean) {
    val lineCount = journalRowCount(entry)
    val noteRow = journalNoteRow(entry)
    val liveStatus = liveStatusText(entry)
    // Each ruled line gets at least the height that journalPaperHeightDp returns for this line
    // count.
    val rowHeight = journalPaperHeightDp(lineCount).dp
    // The recorder name is shown only when requested and non-blank after trimming, so a label of
    // spaces yields null and the plain phrase layout.
    val recorderName = if (showRecorder) {
        entry.recordedByLabel?.trim()?.takeIf(String::isNotEmpty)
    } else {
        null
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        // A single-line row aligns content to the top, while multi-line rows align to the bottom
        // so text sits on each ruled line.
        repeat(lineCount) { line ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = rowHeight)
                    .journalPaper(fill = false),
                contentAlignment = if (lineCount == 1) Alignment.TopStart else Alignment.BottomStart,
            ) {
                when (line) {
                    0 -> {
                        // The time sits in the 58dp right-aligned margin column, ending before the
                        // vertical margin rule at 66dp.
                        MarginText(entry.timeText(), 15.sp, true, true)
                        // The glyph starts at 78dp, right of the margin rule; phrase text starts
                        // further in, at 112dp.
                        TypeGlyph(
                            typeKey = entry.typeKey,
                            size = 26.dp,
                            iconKey = entry.iconKey,
                            colorHex = entry.colorHex,
                            modifier = Modifier.padding(start = 78.dp, bottom = 4.dp),
                        )
                        PhraseLine(entry.phrase, recorderName)
                        if (entry.typeKey == "first") {
                            Stamp(
                                text = stringResource(R.string.food_first_stamp),
                                modifier = Modifier
                                    .align(if (lineCount == 1) Alignment.TopEnd else Alignment.BottomEnd)
                                    .padding(end = 20.dp, bottom = 4.dp),
                            )
                        }
                        // Duration is anchored at the same corner as the stamp and follows the
                        // line's alignment rule.
                        entry.durationSec?.let {
                            DurationLabel(
                                durationSec = it,
                                modifier = Modifier
                                    .align(if (lineCount == 1) Alignment.TopEnd else Alignment.BottomEnd)
                                    .padding(end = 20.dp, bottom = 4.dp),
                            )
                        }
                    }
                    1 -> {
                        entry.intervalText?.let { MarginText(it, 11.sp, false, false) }
                        if (noteRow == 1) {
                            LineText(quotedNote(entry), 13.sp, false, true)
                        } else if (entry.phraseDesc.isNotEmpty()) {
                            LineText(entry.phraseDesc, 13.sp, true, false)
                        }
                        // Live status takes precedence; the "until" time appears only for finished
                        // entries that have both a duration and an end time.
                        if (liveStatus != null) {
                            Text(
                                text = liveStatus,
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(end = 20.dp, bottom = 6.dp)
                                    .testTag("item_timeline_live_status"),
                                color = LocalAppPalette.current.coral,
                                fontSize = 13.sp,
                            )
                        } else if (entry.durationSec != null && entry.endMillis != null) {
                            Text(
                                text = stringResource(R.string.home_until, formatHm(entry.endMillis)),
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(end = 20.dp, bottom = 6.dp),
                                color = LocalAppPalette.current.ink3,
                                fontSize = 13.sp,
                            )
                        }
                    }
                    // A line index above 2 means journalRowCount returned more than three lines
                    // and throws.
                    2 -> LineText(quotedNote(entry), 13.sp, false, true)
                    else -> error("横线本行号超出: $line")
                }
            }
        }
    }
}

/** 用「」括起备注；备注行没有备注时报错。 */
private fun quotedNote(entry: TimelineEntry): String {
    // A blank note throws, so the note line may only be requested for entries with non-blank
    // notes.
    val note = entry.note?.takeIf { it.isNotBlank() } ?: error("横线本备注行缺少备注")
    return "「$note」"
}

@Composable
private fun liveStatusText(entry: TimelineEntry): String? {
    // Finished entries have no status; in-progress ones must be running or paused, or this throws.
    if (!entry.inProgress) return null
    return when (entry.liveStatus) {
        "running" -> stringResource(R.string.home_live_running)
        "paused" -> stringResource(R.string.home_live_paused)
        else -> error("未知进行中状态: ${entry.liveStatus}")
    }
}

@Composable
private fun MarginText(
    content: String,
    size: TextUnit,
    strong: Boolean,
    numeric: Boolean,
) {
    val p = LocalAppPalette.current
    val color = if (strong) p.ink2 else p.ink3
    // 数字内容套用数字样式
    val style = if (numeric) {
        appNumStyle(fontSize = size, weight = FontWeight.Medium, color = color)
    } else {
        TextStyle.Default
    }
    // A fixed 58dp width with end alignment keeps every margin text right-aligned against the
    // margin rule.
    Text(
        content,
        modifier = Modifier
            .padding(bottom = 6.dp)
            .width(58.dp),
        color = color,
        fontSize = size,
        textAlign = TextAlign.End,
        maxLines = 1,
        style = style,
    )
}

@Composable
private fun PhraseLine(content: String, recorderName: String?) {
    // Without a recorder the phrase uses the shared LineText layout; the Row below is used only to
    // fit the name.
    if (recorderName == null) {
        LineText(content, 16.sp, strong = false, italic = false)
        return
    }
    val p = LocalAppPalette.current
    Row(
        modifier = Modifier
            .padding(start = 112.dp, end = 96.dp, bottom = 6.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // fill = false lets the phrase shrink and ellipsize before the recorder name, which is
        // capped at 72dp.
        Text(
            text = content,
            modifier = Modifier.weight(1f, fill = false),
            color = p.ink,
            fontSize = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = recorderName,
            modifier = Modifier
                .widthIn(max = 72.dp)
                .padding(bottom = 1.dp)
                .testTag("item_timeline_recorder"),
            color = p.ink3,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun LineText(
    content: String,
    size: TextUnit,
    strong: Boolean,
    italic: Boolean,
) {
    val p = LocalAppPalette.current
    // The italic flag only picks the faintest ink and wins over strong; no italic font style is
    // applied.
    val color = when {
        italic -> p.ink3
        strong -> p.ink2
        else -> p.ink
    }
    // The 112dp start and 96dp end insets match PhraseLine, leaving the right band free for
    // durations and statuses.
    Text(
        content,
        modifier = Modifier
            .padding(start = 112.dp, end = 96.dp, bottom = 6.dp)
            .fillMaxWidth(),
        color = color,
        fontSize = size,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun DurationLabel(durationSec: Long, modifier: Modifier = Modifier) {
    // A negative duration throws.
    check(durationSec >= 0) { "时长不能为负: $durationSec" }
    val p = LocalAppPalette.current
    // For example, 5430 s gives h = 1 and m = 1830 / 60 = 30, shown as 1h 30m; 3600 s shows only
    // 1h because m is 0.
    val h = durationSec / 3600
    val m = durationSec % 3600 / 60
    val numeric = scrapNumStyle(19.sp, p.ink)
    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
        // 1 to 59 seconds shows the under-a-minute text; 0 seconds falls through to the minutes
        // branch and shows 0 minutes.
        if (durationSec in 1..59) {
            Text(
                text = stringResource(R.string.duration_under_minute),
                style = numeric,
            )
        } else if (h == 0L) {
            Text(m.toString(), style = numeric)
            Text(stringResource(R.string.unit_m_short), color = p.ink2, fontSize = 14.sp)
        } else {
            Text(h.toString(), style = numeric)
            Text(stringResource(R.string.unit_h_short), color = p.ink2, fontSize = 14.sp)
            if (m != 0L) {
                Text(m.toString(), style = numeric)
                Text(stringResource(R.string.unit_m_short), color = p.ink2, fontSize = 14.sp)
            }
        }
    }
}

/** 横线本纸面：底色、底部横线与左侧页边竖线。 */
@Composable
private fun Modifier.journalPaper(fill: Boolean = true): Modifier {
    val p = LocalAppPalette.current
    return drawBehind {
        // Paints the fill (left out on a row's lines, whose column already has it under the fresh
        // band), then a 1dp rule one dp above the bottom edge, then a translucent coral margin rule
        // at 66dp over the full height.
        if (fill) drawRect(p.bg)
        drawLine(
            color = p.line,
            start = Offset(0f, size.height - 1.dp.toPx()),
            end = Offset(size.width, size.height - 1.dp.toPx()),
            strokeWidth = 1.dp.toPx(),
        )
        drawLine(
            color = p.coral.copy(alpha = 0.45f),
            start = Offset(66.dp.toPx(), 0f),
            end = Offset(66.dp.toPx(), size.height),
            strokeWidth = 1.4.dp.toPx(),
        )
    }
}

/** 新记录的高亮标记：一条微斜的芥黄色色带从左向右展开；减弱动效时不绘制。 */
@Composable
private fun Modifier.freshMark(): Modifier {
    val reduced = LocalReducedMotion.current
    val mustard = LocalAppPalette.current.mustard
    // Starting at 1 under reduced motion means the band is never drawn. The remembered value makes
    // the animation run once while the row stays in composition.
    val clock = remember { Animatable(if (reduced) 1f else 0f) }
    // Keyed on reduced, so switching motion settings restarts it: snap to 0, wait 300 ms, then run
    // a 1000 ms linear clock to 1.
    LaunchedEffect(reduced) {
        if (reduced) {
            clock.snapTo(1f)
        } else {
            clock.snapTo(0f)
            delay(300L)
            clock.animateTo(
                targetValue = 1f,
                animationSpec = AppMotion.linearClock(1000),
            )
        }
    }
    // Under reduced motion the modifier is returned unchanged, so nothing is drawn.
    return if (reduced) this else drawBehind {
        val progress = clock.value
        val reveal = AppMotion.rowMarkReveal(progress)
        val alpha = AppMotion.rowMarkAlpha(progress)
        // AppMotion maps the clock to reveal and alpha; the band is skipped while either is zero
        // or below.
        if (reveal <= 0f || alpha <= 0f) return@drawBehind
        val leftOverhang = 6.dp.toPx()
        val top = 8.dp.toPx()
        val height = 46.dp.toPx()
        val radius = 6.dp.toPx()
        // The band starts 6dp left of the row and is 12dp wider, so at full reveal it overhangs
        // both edges by 6dp; a 360dp row gives a 372dp band.
        val width = size.width + leftOverhang * 2f
        // Rotation by -0.6° is around the band's centre, so both ends tilt by the same amount.
        val pivot = Offset(size.width / 2f, top + height / 2f)
        withTransform(
            transformBlock = { rotate(-0.6f, pivot) },
        ) {
            drawRoundRect(
                color = mustard.copy(alpha = alpha),
                topLeft = Offset(-leftOverhang, top),
                size = Size(width * reveal, height),
                cornerRadius = CornerRadius(radius, radius),
            )
        }
    }
}
