/*
 * The Today, Week, Month and Growth poster bodies that ShareCardPoster puts in its content column.
 * Today, Week and Month share one layout (Today adds the bottle kicker and the photo): a heading (tab name, baby name unless hidden, date range), the
 * range's tiles from the summary (breast, bottle, sleep time, diapers unless hidden, interval),
 * and the caption. Growth shows the growth card in the chosen mode with the change and SD lines,
 * the photo slot and the caption. Taps on caption and photo are off in export mode.
 */
package com.cyvador.bubbook.ui.share

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.stats.GrowthChartCard
import com.cyvador.bubbook.ui.stats.StatTileData
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * Week reuses the shared range layout with the week tab title and a null photo callback, so its
 * poster never shows the photo slot.
 */
@Composable
internal fun ColumnScope.WeekPosterContent(
    payload: ShareCardPayload,
    state: ShareCardState,
    exportMode: Boolean,
    onTapCaption: () -> Unit,
) = RangePosterContent(stringResource(R.string.share_tab_week), payload, state, exportMode, onTapCaption, null)

/**
 * Month differs from Week only in the tab title; it also passes no photo callback, so no photo is
 * drawn.
 */
@Composable
internal fun ColumnScope.MonthPosterContent(
    payload: ShareCardPayload,
    state: ShareCardState,
    exportMode: Boolean,
    onTapCaption: () -> Unit,
) = RangePosterContent(stringResource(R.string.share_tab_month), payload, state, exportMode, onTapCaption, null)

@Composable
internal fun ColumnScope.TodayPosterContent(
    payload: ShareCardPayload,
    state: ShareCardState,
    exportMode: Boolean,
    onTapCaption: () -> Unit,
    onTapPhoto: () -> Unit,
) {
    // A Today payload without a summary throws IllegalStateException here, before anything is
    // drawn.
    val summary = payload.summary ?: error("今日海报缺少汇总")
    // The kicker row is placed above the heading that RangePosterContent draws, which puts it at
    // the top of the Today poster.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Kicker(summary, LocalAppPalette.current)
    }
    RangePosterContent(stringResource(R.string.share_tab_today), payload, state, exportMode, onTapCaption, onTapPhoto)
}

/**
 * The ColumnScope receiver is needed because the weighted spacer near the end fills the leftover
 * height of the parent column.
 */
@Composable
private fun ColumnScope.RangePosterContent(
    title: String,
    payload: ShareCardPayload,
    state: ShareCardState,
    exportMode: Boolean,
    onTapCaption: () -> Unit,
    onTapPhoto: (() -> Unit)?,
) {
    val summary = payload.summary ?: error("日/周/月海报缺少汇总")
    // Today shows one day's date as text, while Week and Month show a range label built from the
    // same summary, window and today values.
    val dateText = if (payload.kind == ShareCardKind.Today) {
        shareSingleDayDate(summary, payload.window, payload.today).toString()
    } else {
        shareDateRangeLabel(summary, payload.window, payload.today)
    }
    PosterHeading(title, payload, state, dateText)
    Spacer(Modifier.height(12.dp))
    // The tiles keep a fixed order, and only the diaper tile can be left out, so the list holds 4
    // or 5 tiles.
    val tiles = buildList {
        add(summary.breastTile)
        add(summary.bottleTile)
        add(summary.sleepDurationTile)
        if (!state.hideDiaper) add(summary.diaperTile)
        add(summary.intervalTile)
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tiles are laid out two per row: 5 tiles give rows of 2, 2 and 1, and 4 tiles give two
        // full rows.
        tiles.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { PosterTile(it, Modifier.weight(1f)) }
                // In a row with one tile, a matching weighted spacer keeps that tile at half width
                // instead of stretching it across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
    // Only Today passes a photo callback, so only Today reaches the photo slot here.
    if (onTapPhoto != null) PosterPhoto(state, exportMode, onTapPhoto)
    // This spacer takes all the remaining height, which pushes the caption to the bottom of the
    // poster.
    Spacer(Modifier.weight(1f))
    PosterCaption(state.caption, exportMode, onTapCaption)
}

@Composable
internal fun ColumnScope.GrowthPosterContent(
    payload: ShareCardPayload,
    state: ShareCardState,
    exportMode: Boolean,
    onTapCaption: () -> Unit,
    onTapPhoto: () -> Unit,
) {
    val p = LocalAppPalette.current
    val copy = rememberUiCopy()
    // A Growth payload without growth data throws IllegalStateException here.
    val growth = payload.growth ?: error("生长海报缺少曲线")
    // The Growth heading shows just today's date rather than a range.
    PosterHeading(stringResource(R.string.share_tab_growth), payload, state, payload.today.toString())
    Spacer(Modifier.height(8.dp))
    // The chart's mode comes from the share state, and the empty callback means tapping the mode
    // on the poster changes nothing.
    GrowthChartCard(growth, Modifier.fillMaxWidth(), mode = state.growthMode, onModeChange = {})
    val height = growth.height
    // Only the height series is used, and listOfNotNull drops any missing line, so zero, one or
    // two one-line texts appear.
    listOfNotNull(growthChangeText(height, copy), growthSdSpoken(height, copy)).forEach {
        Text(it, color = p.ink2, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    PosterPhoto(state, exportMode, onTapPhoto)
    Spacer(Modifier.weight(1f))
    PosterCaption(state.caption, exportMode, onTapCaption)
}

@Composable
private fun PosterPhoto(state: ShareCardState, exportMode: Boolean, onTapPhoto: () -> Unit) {
    // With no photo, neither the spacer nor the image is composed, so the slot takes no space.
    state.photo?.let { photo ->
        Spacer(Modifier.height(6.dp))
        Image(
            photo, null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(72.dp).clip(RoundedCornerShape(6.dp))
                .then(if (exportMode) Modifier else Modifier.appClickable(onClick = onTapPhoto)),
        )
    }
}

@Composable
private fun PosterHeading(title: String, payload: ShareCardPayload, state: ShareCardState, dateText: String) {
    val p = LocalAppPalette.current
    Text(title, color = p.ink2, fontSize = 11.sp)
    // With hideName set, only the title and date lines remain in the heading.
    if (!state.hideName) {
        Text(payload.baby.nickName, color = p.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
    Text(dateText, color = p.ink3, fontSize = 11.sp)
}

@Composable
private fun PosterTile(tile: StatTileData, modifier: Modifier) {
    val p = LocalAppPalette.current
    Column(modifier) {
        Text(tile.key, color = p.ink2, fontSize = 11.sp, maxLines = 1)
        Text(tile.value, color = p.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // The sub line is left out when it is empty, so tiles in a row can end up with different
        // heights.
        if (tile.sub.isNotEmpty()) Text(tile.sub, color = p.ink3, fontSize = 10.sp, maxLines = 1)
    }
}

@Composable
private fun PosterCaption(caption: String, exportMode: Boolean, onTapCaption: () -> Unit) {
    val p = LocalAppPalette.current
    // An empty caption shows the caption chip's label as a hint on screen and nothing on export.
    if (caption.isEmpty() && exportMode) return
    // The hint shown for an empty caption uses the lighter ink3 color, and the text is capped at
    // two lines.
    Text(
        caption.ifEmpty { stringResource(R.string.share_chip_caption) },
        color = if (caption.isEmpty()) p.ink3 else p.ink,
        fontSize = 13.sp,
        maxLines = 2,
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp).testTag("share_poster_caption")
            .then(if (exportMode) Modifier else Modifier.appClickable(onClick = onTapCaption)),
    )
}
