/*
 * Renders the live-recording panel of the soothe sound sheet: a coral dot with a recording label,
 * a large elapsed-time readout, a countdown of the time left, and a row with cancel and stop
 * actions. The composable keeps no state of its own; the caller passes the elapsed milliseconds on
 * every recomposition and decides what the two callbacks do.
 */
package com.cyvador.bubbook.ui.soothe

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle
import kotlin.ranges.coerceAtLeast

/**
 * ms is the elapsed recording time in milliseconds, and both readouts come from it: with ms =
 * 30_000 the remaining text formats 60_000, and with ms = 95_000 it formats 0.
 */
@Composable
private fun SootheSheetRecord(
  ms: Long,
  onStop: () -> Unit,
  onCancel: () -> Unit,
) {
  // Colours come from the palette provided through the composition local, so the panel follows the
  // active theme.
  val P = LocalAppPalette.current
  Column(
    modifier = Modifier.fillMaxWidth(),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Box(
        Modifier
          .padding(end = 6.dp)
          .size(10.dp)
          .background(P.coral, CircleShape),
      )
      Text(
        stringResource(R.string.soothe_recording_now),
        color = P.ink2, fontSize = 15.sp,
      )
    }
    // The tag lets UI tests read the elapsed time, and appNumFontFeatures is applied on top of the
    // scrap number style.
    Text(
      formatSootheClock(ms),
      style = scrapNumStyle(56.sp, P.ink)
        .copy(fontFeatureSettings = appNumFontFeatures),
      modifier = Modifier
        .padding(top = 6.dp)
        .testTag("text_soothe_record_elapsed"),
    )
    // Time left until the 90-second recording limit, never below zero.
    Text(
      stringResource(
        R.string.soothe_remain_clock,
        formatSootheClock((90_000L - ms).coerceAtLeast(0L)),
      ),
      color = P.ink3, fontSize = 13.sp,
      modifier = Modifier.padding(top = 4.dp),
    )

    Row(
      modifier = Modifier.fillMaxWidth().padding(top = 22.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      TextAction(
        stringResource(R.string.soothe_record_cancel),
        onCancel,
        "action_soothe_record_cancel",
      )
      // The weighted spacer fills the leftover width, which keeps cancel at the start and stop at
      // the far end.
      Spacer(Modifier.weight(1f))
      SketchPrimaryButton(
        stringResource(R.string.copy_stop),
        onStop,
        "action_soothe_record_stop",
      )
    }
  }
}
