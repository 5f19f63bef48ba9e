/*
 * Renders one diary entry as a sketched note card on a ruled-paper strip for the home screen.
 * HomeDiaryNote builds the title from the entry's day, paints the page and its margin line, and
 * passes the entry's fields to DiaryNoteCard. DiaryNoteCard turns the raw mood and weather keys
 * into labels, then measures its header text through measureWidth to decide whether WeatherBadge
 * shows its label or only its icon. Under the header sit a content preview capped at three lines
 * and a strip of tape over the top-left corner.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.RecordMark
import com.cyvador.bubbook.ui.components.sketch.RecordMarkKind
import com.cyvador.bubbook.ui.components.sketch.Stamp
import com.cyvador.bubbook.ui.components.sketch.Tape
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.components.sketch.tapeColor
import com.cyvador.bubbook.ui.components.sketch.WeatherIcon
import com.cyvador.bubbook.ui.components.sketch.weatherBadgeFill
import com.cyvador.bubbook.ui.components.sketch.weatherKindFor
import com.cyvador.bubbook.ui.i18n.diaryMoodLabel
import com.cyvador.bubbook.ui.i18n.diaryWeatherLabel
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette

import java.time.LocalDate

/**
 * The today label appears only when diary.day equals today exactly; any other day, past or future,
 * is shown as month and day, so monthValue 3 and dayOfMonth 5 become the format arguments 3 and 5.
 */
@Composable
fun HomeDiaryNote(
    diary: DiaryNote,
    today: LocalDate,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    val title =
        if (diary.day == today) {
            stringResource(R.string.diary_today_card)
        } else {
            stringResource(R.string.date_month_day, diary.day.monthValue, diary.day.dayOfMonth)
        }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                // Page background with a vertical margin line, like ruled notebook paper.
                drawRect(palette.bg)
                // drawBehind runs before the padding below, so the margin is measured from the
                // outer left edge of the page and the line spans its full height, padding
                // included.
                val marginX = 66.dp.toPx()
                drawLine(
                    color = palette.coral.copy(alpha = .45f),
                    start = Offset(marginX, 0f),
                    end = Offset(marginX, size.height),
                    strokeWidth = 1.4.dp.toPx()
                )
            }
            .padding(start = 28.dp, top = 12.dp, end = 22.dp, bottom = 12.dp),
    ) {
        // LocalDate.toString gives the ISO year-month-day form, so every card's test tag differs
        // by day.
        DiaryNoteCard(
            title = title,
            mood = diary.mood,
            content = diary.content,
            onClick = onClick,
            testTag = "card_home_diary_${diary.day}",
            weather = diary.weather,
            dayOfYear = diary.day.dayOfYear,
        )
    }
}

/**
 * With the defaults, an empty weather string hides the badge and a dayOfYear of 0 gives the
 * outline seed 140.
 */
@Composable
fun DiaryNoteCard(
    title: String,
    mood: String,
    content: String,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
    weather: String = "",
    dayOfYear: Int = 0,
    rotation: Float = -.8f,
) {
    val palette = LocalAppPalette.current
    val copy = rememberUiCopy()
    // Each empty key skips the lookup and leaves an empty label; the header row and the width
    // estimate below both treat an empty label as absent.
    val moodLabel = if (mood.isEmpty()) "" else diaryMoodLabel(mood, copy)
    val weatherLabel = if (weather.isEmpty()) "" else diaryWeatherLabel(weather, copy)
    Box(
        modifier =
            modifier
                .fillMaxWidth(),
    ) {
        // The seed keeps only the low six bits of the day, so it stays between 140 and 203. Day
        // 200 gives 200 and 63 = 8, so the seed is 148, and the same day always gets the same
        // sketched outline.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .graphicsLayer { rotationZ = rotation }
                    .sketchCard(
                        fillColor = palette.surface,
                        strokeColor = if (palette.night) palette.ink2 else palette.ink,
                        wobble = 10.dp,
                        seed = 140 + (dayOfYear and 63),
                        strokeWidth = 1.4.dp,
                    )
                    .appClickable(onClick = onClick)
                    .testTag(testTag)
                    .padding(start = 16.dp, top = 14.dp, end = 14.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // BoxWithConstraints supplies maxWidth, the space the header row must fit for the
            // badge decision below.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                val measurer = rememberTextMeasurer()
                val density = LocalDensity.current
                val bodyStyle = LocalTextStyle.current
                // Show the weather badge as icon only when the full header row would not fit.
                val compactWeather =
                    remember(title, moodLabel, weatherLabel, maxWidth, density, bodyStyle) {
                        if (weatherLabel.isEmpty()) {
                            false
                        } else {
                            // The estimate adds 38dp for the 22dp mark and the title's 8dp padding
                            // on each side. For the badge it adds 15dp for the icon, 3dp before
                            // the text and 14dp of badge padding, plus the measured label. For the
                            // mood it adds a fixed 12dp and the 8dp gap, plus the measured label.
                            // Example: with maxWidth 280dp, a 150dp title, a 40dp weather label
                            // and a 30dp mood label, the total is 38 + 150 + 72 + 50 = 310dp,
                            // which exceeds 280dp, so the badge turns compact.
                            val titleChrome = 22.dp + 16.dp
                            val weatherWidth =
                                15.dp + 3.dp + 14.dp +
                                    measureWidth(density, measurer, bodyStyle, weatherLabel, 11.5f)
                            val moodWidth =
                                if (moodLabel.isEmpty()) {
                                    0.dp
                                } else {
                                    12.dp + 8.dp + measureWidth(density, measurer, bodyStyle, moodLabel, 11.5f)
                                }
                            (titleChrome + measureWidth(density, measurer, bodyStyle, title, 15f) +
                                weatherWidth + moodWidth) > maxWidth
                        }
                    }
                // The title has weight 1f, so it takes the space left after the badge and stamp
                // and is cut with an ellipsis; the badge and stamp keep their natural widths.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RecordMark(RecordMarkKind.Diary, 22.dp)
                    Text(
                        text = title,
                        modifier =
                            Modifier
                                .weight(1f)
                                .padding(start = 8.dp, end = 8.dp),
                        color = palette.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    if (weatherLabel.isNotEmpty()) {
                        // The 8dp end padding is the gap before the stamp, the same 8dp counted in
                        // the estimate; with no stamp, only 2dp remains at the row's end.
                        WeatherBadge(
                            weather = weather,
                            label = weatherLabel,
                            compact = compactWeather,
                            modifier = Modifier.padding(end = if (moodLabel.isEmpty()) 2.dp else 8.dp),
                        )
                    }
                    if (moodLabel.isNotEmpty()) {
                        Stamp(moodLabel, modifier = Modifier.padding(end = 2.dp))
                    }
                }
            }
            // The preview is limited to three lines with an ellipsis, so long entries don't change
            // the card's height beyond that.
            Text(
                text = content,
                modifier =
                    Modifier
                        .padding(top = 8.dp),
                color = palette.ink2,
                fontSize = 14.5.sp,
                lineHeight = 23.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
        }
        // The tape comes after the Column inside the Box, so it draws on top of the card. It hangs
        // 8dp past the left edge and carries its own -16° tilt, separate from the card's rotation.
        Tape(
            color = tapeColor(TapeTone.Mustard),
            modifier =
                Modifier
                    .align(Alignment.TopStart)
                    .offset(x = (-8).dp, y = 0.dp)
                    .graphicsLayer { rotationZ = -16f }
                    .size(54.dp, 18.dp),
        )
    }
}

/**
 * The label is always the row's merged content description, and the visible Text clears its own
 * semantics, so a screen reader hears the weather once, even in compact mode where no text is
 * drawn. RoundedCornerShape(50) rounds the corners by 50 percent, which gives a pill.
 */
@Composable
fun WeatherBadge(
    weather: String,
    label: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val palette = LocalAppPalette.current
    // One kind value drives both the icon and the background fill, so the two always agree.
    val kind = weatherKindFor(weather)
    Row(
        modifier =
            modifier
                .graphicsLayer { rotationZ = 3f }
                .background(weatherBadgeFill(kind, palette), RoundedCornerShape(50))
                .semantics(mergeDescendants = true) { contentDescription = label }
                .testTag("badge_diary_weather")
                .padding(start = 5.dp, top = 1.5.dp, end = if (compact) 5.dp else 9.dp, bottom = 1.5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WeatherIcon(kind = kind, size = 15.dp)
        if (!compact) {
            Text(
                label,
                modifier = Modifier
                    .padding(start = 3.dp)
                    .clearAndSetSemantics { },
                color = palette.ink,
                fontSize = 11.5.sp,
                lineHeight = 12.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Measures the text on a single line at its natural width, in pixels, and converts the result to
 * Dp with the given density. The inherited style is overridden with the requested size and Medium
 * weight, so for the title the measurement matches the 15sp Medium title Text.
 */
private fun measureWidth(
    density: Density,
    measurer: TextMeasurer,
    style: TextStyle,
    text: String,
    sp: Float,
): Dp =
    with(density) {
        measurer.measure(text, style.copy(fontSize = sp.sp, fontWeight = FontWeight.Medium), maxLines = 1)
            .size.width.toDp()
    }
