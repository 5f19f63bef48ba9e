/*
 * Shows a pill-shaped home-screen bar for soothe playback with a title line, a pause or resume
 * action and an off action. SootheHomeBar starts SoothePlayer, watches its state flow, hides
 * itself when sootheHomeBarVisible rejects the playing and held flags, and passes a display title
 * plus callbacks to the stateless SootheTuneBar. strokeIcon turns SVG path strings into the note
 * icon once, when the top-level value is first initialised.
 */
package com.cyvador.bubbook.ui.soothe

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/** Music note icon shown at the start of the soothe bar. */
private val NoteMark: ImageVector =
    strokeIcon(
        name = "soothe_note",
        strokeWidth = 1.7f,
        "M7 18 m -2.6 0 a 2.6 2.6 0 1 1 5.2 0 a 2.6 2.6 0 1 1 -5.2 0",
        "M17 16 m -2.6 0 a 2.6 2.6 0 1 1 5.2 0 a 2.6 2.6 0 1 1 -5.2 0",
        "M9.6 18 V6 l10 -2 v12",
    )

@Composable
fun SootheHomeBar(onOpenSleep: () -> Unit) {
    // The player is handed the application-level context rather than the composition's own
    // context.
    val application = LocalContext.current.applicationContext as Application
    // Keyed on Unit, so init runs once each time this bar enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { SoothePlayer.init(application) }
    val state by SoothePlayer.state.collectAsState()
    // Init and collection happen before this early return, so a hidden bar still reacts and
    // reappears once the state changes.
    if (!sootheHomeBarVisible(state.playing, state.held)) return
    val display = sootheDisplayTitle(state)
    // onToggle reads the delegated state when clicked, so it pauses or plays based on the latest
    // playing flag rather than the one captured at composition.
    SootheTuneBar(
        trackTitle = display,
        playing = state.playing,
        onOpen = onOpenSleep,
        onToggle = { if (state.playing) SoothePlayer.pause() else SoothePlayer.play() },
        onStop = { SoothePlayer.stop() },
    )
}

@Composable
fun SootheTuneBar(
    trackTitle: String,
    playing: Boolean,
    onOpen: () -> Unit,
    onToggle: () -> Unit,
    onStop: () -> Unit,
) {
    val palette = LocalAppPalette.current
    // Resolved here because the clearAndSetSemantics block below is not composable and cannot call
    // stringResource.
    val stopDesc = stringResource(R.string.copy_stop_soothe)

    // Padding before background becomes an outer margin, and padding after it becomes inner
    // spacing; RoundedCornerShape(50) means 50 percent corners, which gives a full pill.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 6.dp)
            .background(
                palette.blush.copy(alpha = if (palette.night) 0.35f else 0.32f),
                RoundedCornerShape(50),
            )
            .padding(start = 14.dp, end = 6.dp)
            .testTag("card_soothe_home"),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so its null description keeps screen readers on the text and
        // actions.
        Icon(
            imageVector = NoteMark,
            contentDescription = null,
            modifier = Modifier
                .padding(end = 8.dp)
                .size(18.dp),
            tint = palette.coral,
        )
        // Weight 1 gives the title all leftover width, so long titles ellipsize while both actions
        // keep their 44dp minimum touch size.
        Box(
            Modifier
                .weight(1f)
                .heightIn(min = 44.dp)
                .testTag("action_soothe_home_open")
                .appClickable(onClick = onOpen),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The chosen format string receives trackTitle as its argument.
            Text(
                stringResource(
                    if (playing) R.string.soothe_home_line_playing else R.string.soothe_home_line_paused,
                    trackTitle,
                ),
                color = palette.ink,
                fontSize = 14.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Box(
            Modifier
                .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
                .testTag("action_soothe_home_toggle")
                .appClickable(onClick = onToggle),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(if (playing) R.string.action_pause else R.string.action_resume),
                color = palette.ink2,
                fontSize = 13.5.sp,
                maxLines = 1,
            )
        }
        // clearAndSetSemantics drops the child Text's semantics, so accessibility reads stopDesc
        // instead of the short visible label, and the test tag must be set inside the block to
        // survive.
        Box(
            Modifier
                .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
                .appClickable(onClick = onStop)
                .clearAndSetSemantics {
                    contentDescription = stopDesc
                    testTag = "action_soothe_home_stop"
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                stringResource(R.string.soothe_home_off),
                color = palette.ink2,
                fontSize = 13.5.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Each path becomes its own 24 by 24 viewport path with a transparent fill, a round-capped black
 * stroke and a colour that Icon's tint replaces. For example, "M7 18 m -2.6 0" starts at (4.4,
 * 18), and two half arcs of radius 2.6 close a circle around (7, 18). The stem "M9.6 18 V6 l10 -2
 * v12" rises from that circle's right edge and ends at (19.6, 16), the right edge of the second
 * circle.
 */
private fun strokeIcon(name: String, strokeWidth: Float, vararg paths: String): ImageVector {
    val b = ImageVector.Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
    for (d in paths) {
        b.addPath(
            pathData = PathParser().parsePathString(d).toNodes(),
            fill = SolidColor(Color.Transparent),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = strokeWidth,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
    // Builds a new ImageVector on every call, so callers keep the result in a top-level value such
    // as NoteMark instead of calling this during composition.
    return b.build()
}
