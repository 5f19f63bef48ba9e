/*
 * Shows the list of "first time" records: the composable at the screen level collects rows from
 * FirstsViewModel and hands them to FirstsBody, which draws either an empty-state stamp with a
 * message or a lazy list of tappable rows. Each row shows its phrase and a local month-day plus
 * 24-hour time built by firstWhen. Tapping a row passes its id to onOpen, and the back action
 * calls onBack.
 */
package com.cyvador.bubbook.ui.pocket

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.RecordMark
import com.cyvador.bubbook.ui.components.sketch.RecordMarkKind
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

@Composable
fun FirstsScreen(
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    model: FirstsViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED. FirstsBody itself takes only plain
    // rows, so it can be driven without a view model.
    val rows by model.rows.collectAsStateWithLifecycle()
    FirstsBody(rows, onBack, onOpen)
}

/** 「第一次」页正文，传入行。 */
@Composable
fun FirstsBody(
    rows: List<FirstRow>,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
) {
    val p = LocalAppPalette.current
    // The zone is read once per composition, so every row in one pass is formatted against the
    // same device zone.
    val zone = ZoneId.systemDefault()
    Column(
        Modifier
            .fillMaxSize()
            .background(p.bg)
            .testTag("screen_firsts"),
    ) {
        PageBar(title = stringResource(R.string.pocket_firsts), nav = PageNav.Back, onNav = onBack,
            navTestTag = "action_firsts_back")

        // An empty list replaces the whole list area with a centred stamp and message, so no
        // LazyColumn is built.
        if (rows.isEmpty()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 28.dp, vertical = 36.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 空态插画：一个大号“第一”印
                RecordMark(RecordMarkKind.First, size = 64.dp)
                Text(
                    stringResource(R.string.pocket_firsts_empty),
                    color = p.ink2,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        } else {
            // copy is called like a function with a string resource id and its format arguments,
            // as firstWhen does.
            val copy = UiCopy.from(LocalContext.current)
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
                // Row ids key the items, which keeps scroll position and identity stable across
                // updates. LazyColumn rejects duplicate keys, so ids must be unique.
                items(rows, key = { it.id }) { row ->
                    PaperRow(
                        title = row.phrase,
                        testTag = "row_first_${row.id}",
                        subtitle = firstWhen(row.timeMillis, copy, zone),
                        leading = { RecordMark(RecordMarkKind.First, size = 28.dp) },
                        trailing = { Text("›") },
                        onClick = { onOpen(row.id) },
                    )
                }
            }
        }
    }
}

private fun firstWhen(millis: Long, copy: UiCopy, zone: ZoneId): String {
    val lt = Instant.ofEpochMilli(millis).atZone(zone)
    val md = copy(R.string.date_month_day, lt.monthValue, lt.dayOfMonth)
    // Locale.US keeps ASCII digits whatever the device locale. For example, hour 9 and minute 5
    // become "09:05".
    val hm = String.format(Locale.US, "%02d:%02d", lt.hour, lt.minute)
    return "$md $hm"
}
