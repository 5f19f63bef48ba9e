/*
 * Shows the diary notebook: a page bar with a count and a write action, then either an empty-state
 * prompt or a scrolling list of diary cards grouped under month labels. DiaryListScreen collects
 * the notes flow from its view model and passes it, along with the current date, to DiaryListBody,
 * which draws everything from those parameters. diaryNotes builds the note list from raw traces,
 * taking one record per day.
 */
package com.cyvador.bubbook.ui.pocket

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.traces.DiaryRecordData
import com.cyvador.bubbook.data.traces.DiaryRules
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.ui.components.sketch.PageBarAction
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.RecordMark
import com.cyvador.bubbook.ui.components.sketch.RecordMarkKind
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.home.DiaryNote
import com.cyvador.bubbook.ui.home.DiaryNoteCard
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.record.dayLabel
import com.cyvador.bubbook.ui.record.dayWithWeekday
import com.cyvador.bubbook.ui.theme.LocalAppPalette

import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID

/** 时光口袋 · 日记本：按月分组的纵向卡片列；头部"写一篇"。 */
@Composable
fun DiaryListScreen(
    onBack: () -> Unit,
    onWrite: () -> Unit,
    onOpen: (dayId: String) -> Unit,
    model: DiaryListViewModel = viewModel(),
) {
    // Collection follows the lifecycle, so updates stop while the screen is not at least started.
    val notes by model.notes.collectAsStateWithLifecycle()
    // Read on each recomposition; the body takes the date as a parameter, so it can be drawn
    // against any fixed date.
    val today = LocalDate.now()
    DiaryListBody(notes, today, onBack, onWrite, onOpen)
}

/**
 * All state comes in through parameters, and every click is sent out through the callbacks.
 */
@Composable
fun DiaryListBody(
    notes: List<DiaryNote>,
    today: LocalDate,
    onBack: () -> Unit,
    onWrite: () -> Unit,
    onOpen: (dayId: String) -> Unit,
) {
    val palette = LocalAppPalette.current
    // The copy object is passed to dayLabel and dayWithWeekday to build each card's date text.
    val uiCopy = rememberUiCopy()
    Column(
        Modifier
            .fillMaxSize()
            .background(palette.bg)
            .testTag("screen_diaries"),
    ) {
        // The count is left out when the list is empty, because the empty state below already says
        // so.
        PageBar(
            title = stringResource(R.string.pocket_diary),
            nav = PageNav.Back,
            onNav = onBack,
            navTestTag = "action_diaries_back",
            subtitle = if (notes.isEmpty()) null
            else stringResource(R.string.pocket_diary_count, notes.size),
            action = PageBarAction(
                stringResource(R.string.diary_write_action),
                onWrite,
                true,
                testTag = "action_diaries_write",
            ),
        )
        // With no notes, a second write button with its own test tag stands in for the list.
        if (notes.isEmpty()) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                RecordMark(RecordMarkKind.Diary, size = 72.dp)
                Text(
                    stringResource(R.string.pocket_diary_empty),
                    color = palette.ink2,
                    textAlign = TextAlign.Center,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                    modifier = Modifier.padding(top = 14.dp, bottom = 22.dp),
                )
                SketchPrimaryButton(
                    stringResource(R.string.diary_write_action),
                    onWrite,
                    testTag = "action_diaries_write_empty",
                )
            }
        } else {
            // 按月分组，月头挂胶带标签
            val grouped = notes.groupBy { YearMonth.from(it.day) }
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 24.dp,
                    end = 22.dp,
                    bottom = 28.dp,
                ),
            ) {
                // groupBy keeps the order in which each month first appears, and notes keep their
                // order within a month, so the list follows the order of notes. Month keys carry a
                // prefix so they never clash with note-id keys, and note ids must be unique across
                // the whole list.
                grouped.forEach { (month, monthNotes) ->
                    item(key = "month_$month") {
                        TapeLabel(
                            stringResource(R.string.date_year_month, month.year, month.monthValue),
                            modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
                            tone = TapeTone.Sage,
                        )
                    }
                    // The index restarts at zero in each month, so cards alternate tilt within a
                    // group: index 0 gets -0.8, index 1 gets 0.6, index 2 gets -0.8 again. The day
                    // of year is passed as dateInk, and the note id string is what onOpen
                    // receives.
                    itemsIndexed(
                        monthNotes,
                        key = { _, note -> note.id.toString() },
                    ) { index, note ->
                        DiaryNoteCard(
                            dayWithWeekday(dayLabel(note.day, today, uiCopy), note.day, uiCopy),
                            mood = note.mood,
                            content = note.content,
                            onClick = { onOpen(note.id.toString()) },
                            testTag = "row_diary_${note.day}",
                            dayOfYear = note.day.dayOfYear,
                            rotation = if (index % 2 == 0) -0.8f else 0.6f,
                            weather = note.weather,
                            modifier = Modifier.padding(vertical = 8.dp),
                        )
                    }
                }
            }
        }
    }
}

/** 日记条目：经 DiaryRules 按日分组，每天取首条记录解析。 */
fun diaryNotes(babyId: UUID, traces: List<TraceEntity>): List<DiaryNote> =
    DiaryRules.byDay(babyId, traces).map { (day, dayRecords) ->
        val trace = dayRecords.first()
        // The trace is expected to decode to DiaryRecordData. The cast throws if the codec returns
        // any other type.
        val data = RecordDataCodec.decode(trace.type, trace.recordData) as DiaryRecordData
        // The day key is parsed as an ISO date, so a key in any other format throws. The note
        // takes the trace id rather than the day, which makes it unique per day.
        DiaryNote(trace.id, LocalDate.parse(day), data.mood, data.content, data.time, data.weather)
    }
