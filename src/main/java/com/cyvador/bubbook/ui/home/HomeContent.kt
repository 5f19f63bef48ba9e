/*
 * Renders the pieces around the home timeline: the entry composable wraps the body in
 * ProvideNightClock, hint bars show the active type and day filters with clear actions, an empty
 * state picks its copy from baby and filter status, and a floating button returns the list to the
 * top. The scroll-to-top path starts at the button's click, launches a coroutine and runs
 * smoothScrollToTop. That routine steps the list frame by frame, using estimateRemainingTopPx for
 * its distance, and finishes with an instant jump if needed. The button and the scroll routine
 * share the caller's LazyListState, so both read and move the same list.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.HintBar
import com.cyvador.bubbook.ui.components.sketch.HintClose
import com.cyvador.bubbook.ui.components.sketch.ProvideNightClock
import com.cyvador.bubbook.ui.components.sketch.ScrollTopButton
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.AppRadius
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import com.cyvador.bubbook.ui.theme.LucideIcons
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Passes every argument unchanged to HomeContentBody, composed as the content of
 * ProvideNightClock, so the whole body sits inside that provider.
 */
@Composable
fun HomeContent(
    state: HomeUiState,
    nowMillis: Long,
    updateBanner: (@Composable () -> Unit)? = null,
    joinRequestBanner: (@Composable () -> Unit)? = null,
    listState: LazyListState,
    customFilterTypes: List<CustomRecordTypeEntity>,
    soothe: @Composable () -> Unit,
    checklist: (@Composable () -> Unit)?,
    tip: (@Composable () -> Unit)? = null,
    entrance: Boolean = false,
    freshTraceId: String = "",
    freshType: String = "",
    signedIn: Boolean = false,
    actions: HomeActions,
) {
    ProvideNightClock {
        HomeContentBody(
            listState = listState,
            nowMillis = nowMillis,
            state = state,
            actions = actions,
            entrance = entrance,
            checklist = checklist,
            joinRequestBanner = joinRequestBanner ?: {},
            updateBanner = updateBanner ?: {},
            freshType = freshType,
            soothe = soothe,
            customFilterTypes = customFilterTypes,
            tip = tip,
            freshTraceId = freshTraceId,
            signedIn = signedIn,
        )()
    }
}

@Composable
internal fun HomeFilterHints(
    state: HomeUiState,
    customFilterTypes: List<CustomRecordTypeEntity>,
    actions: HomeActions,
) {
    // A type filter counts as active when either built-in types or custom type ids are selected;
    // if both are empty, no type hint bar is shown.
    val hasTypeFilter = state.filterTypes.isNotEmpty() || state.filterCustomTypeIds.isNotEmpty()
    if (hasTypeFilter) {
        // Titles are resolved here because stringResource must run in composition. The map is
        // keyed only by the built-in types in filterTypes, and the lookup passed below uses
        // getValue, which throws for any key not in that map.
        val titles = state.filterTypes.associateWith { type ->
            stringResource(filterTitleRes(type, state.filterDiaperMode))
        }
        val names = filterSelectionNames(
            state.filterTypes,
            state.filterCustomTypeIds,
            customFilterTypes,
        ) { key -> titles.getValue(key) }
        // When no selected names come back, the generic filter label is used so the bar never
        // shows an empty list.
        val label = if (names.isEmpty()) {
            stringResource(R.string.copy_filter_by_type)
        } else {
            // Several names are joined with a fixed separator character, so two selections give
            // "A", separator, "B".
            names.joinToString("\u3001")
        }
        FilterHintBar(
            text = stringResource(R.string.home_filter_type, label),
            onClear = actions.onClearTypeFilter,
            testTag = "screen_home_filter_hint",
            clearTestTag = "action_timeline_filter_clear",
        )
    }
    // The day hint is independent of the type hint, so both bars can show at once, with the type
    // bar first.
    val filterDay = state.filterEpochDay
    if (filterDay != null) {
        FilterHintBar(
            text = dayFilterHintText(filterDay, rememberUiCopy()),
            onClear = actions.onClearDayFilter,
            testTag = "screen_home_day_filter_hint",
            clearTestTag = "action_timeline_day_filter_clear",
        )
    }
}

/**
 * Shared layout for both filter hints: the close control in the trailing slot calls onClear, and
 * each bar gets its own test tags so the two can be told apart.
 */
@Composable
private fun FilterHintBar(
    text: String,
    onClear: () -> Unit,
    testTag: String,
    clearTestTag: String,
) {
    HintBar(
        text = text,
        testTag = testTag,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 6.dp),
        trailing = {
                HintClose(
                onClick = onClear,
                contentDescription = stringResource(R.string.action_clear),
                testTag = clearTestTag
            )
        }
    )
}

/**
 * Title and subtitle follow the same priority: no baby beats a type filter, which beats a day
 * filter, which beats the plain empty case. For example, hasBaby true with both filterByType and
 * filterDay set shows the type-filter copy. The add and join actions appear only when there is no
 * baby, and the login link appears only when the user is also logged out.
 */
@Composable
internal fun HomeEmptyState(
    hasBaby: Boolean,
    loggedIn: Boolean = false,
    filterByType: Boolean,
    filterDay: Long?,
    onAddBaby: () -> Unit,
    onJoinBaby: () -> Unit,
    onLogin: () -> Unit = {},
) {
    val palette = LocalAppPalette.current
    val title = when {
        !hasBaby -> stringResource(R.string.home_empty_baby)
        filterByType -> stringResource(R.string.home_empty_type)
        filterDay != null -> stringResource(R.string.home_empty_day)
        else -> stringResource(R.string.home_empty_records)
    }
    // This must keep the same branch order as the title above, or the two lines would describe
    // different cases.
    val subtitle = when {
        !hasBaby -> stringResource(R.string.home_empty_no_baby_sub)
        filterByType -> stringResource(R.string.home_empty_filter_type_sub)
        filterDay != null -> stringResource(R.string.home_empty_filter_day_sub)
        else -> stringResource(R.string.home_empty_records_sub)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The circle badge uses surface2 at night and accentSoft by day; the icon tint below
        // switches between lamp and accent the same way.
        Box(
            modifier = Modifier
                .padding(bottom = 14.dp)
                .size(52.dp)
                .clip(CircleShape)
                .background(
                    if (palette.night) palette.surface2 else palette.accentSoft,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (hasBaby) LucideIcons.Heart else LucideIcons.BabyBottle,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (palette.night) palette.lamp else palette.accent,
            )
        }
        Text(title, style = MaterialTheme.typography.titleMedium, color = palette.ink2, fontWeight = FontWeight.SemiBold)
        Text(
            subtitle,
            color = palette.ink3,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
        )
        // With a baby present the empty state is text only; the actions below exist just to get a
        // first baby.
        if (!hasBaby) {
            Text(
                stringResource(R.string.home_add_baby),
                modifier = Modifier
                    .testTag("action_home_add_baby")
                    .clip(RoundedCornerShape(AppRadius.button))
                    .background(palette.accent)
                    .appClickable(onClick = onAddBaby)
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                color = palette.onAccent,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The join link is plain text, so heightIn(min = 48.dp) gives it a touch target of
            // full height.
            Box(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .heightIn(min = 48.dp)
                    .appClickable(pressScale = 0.94f, onClick = onJoinBaby)
                    .testTag("action_home_join_baby")
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.home_join_baby),
                    color = palette.accent,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
            // The login link is added only when the user has no baby and is also not logged in.
            if (!loggedIn) {
                Box(
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .appClickable(pressScale = 0.94f, onClick = onLogin)
                        .testTag("action_home_empty_login")
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.home_empty_login),
                        color = palette.ink3,
                        fontSize = 13.5.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Delay before a row write: rows written into the journal go at once, the others
 * wait longer the further down they are, capped at 8 steps.
 */
fun journalWriteDelayMillis(global: Int, intoJournal: Boolean): Int {
    // A negative row index fails this check with an IllegalStateException before any delay is
    // computed.
    check(global >= 0) { "\u884c\u4e0b\u6807\u4e0d\u80fd\u4e3a\u8d1f" }
    if (intoJournal) {
        return 0
    }
    // Example: global 3 gives 3 * 40 + 240 = 360 ms; global 0 gives 240 ms; any index of 8 or more
    // gives the 560 ms maximum.
    return minOf(global, 8) * 40 + 240
}

/**
 * Item index beyond which smoothScrollToTop first jumps straight to this index, so the animated
 * part covers at most about this many items.
 */
private const val HOME_SCROLL_TOP_JUMP = 24
/**
 * First visible item index from which the scroll-to-top button becomes visible.
 */
private const val HOME_SCROLL_TOP_FROM = 2
/**
 * Time budget in seconds for the animated scroll before it gives up and snaps.
 */
private const val HOME_SCROLL_TOP_MAX_SEC = 1.2f
/**
 * Decay rate per second for the exponential step in smoothScrollToTop; higher values take a larger
 * share of the remaining distance each frame.
 */
private const val HOME_SCROLL_TOP_DAMPING = 11f

@Composable
internal fun HomeScrollTop(
    listState: LazyListState,
    hidden: Boolean,
    modifier: Modifier = Modifier,
) {
    // derivedStateOf means readers recompose only when the index crosses the threshold, not on
    // every scrolled pixel; keying on listState rebuilds it for a new list.
    val visible by remember(listState) {
        derivedStateOf { listState.firstVisibleItemIndex >= HOME_SCROLL_TOP_FROM }
    }
    val reducedMotion = LocalReducedMotion.current
    val density = LocalDensity.current
    // Speed floor of 260 dp per second, converted to pixels with the current density; at density 2
    // this is 520 px/s.
    val minSpeedPxPerSec = with(density) { 260.dp.toPx() }
    val scope = rememberCoroutineScope()
    AnimatedVisibility(
        visible = visible && !hidden,
        modifier = modifier,
        enter = if (reducedMotion) EnterTransition.None else {
            fadeIn(tween(180)) + scaleIn(tween(220), initialScale = 0.7f)
        },
        exit = if (reducedMotion) ExitTransition.None else {
            fadeOut(tween(140)) + scaleOut(tween(160), targetScale = 0.7f)
        },
    ) {
        ScrollTopButton(
            contentDescription = stringResource(R.string.home_scroll_top),
            testTag = "action_home_scroll_top",
            onClick = remember(scope, reducedMotion, listState, minSpeedPxPerSec) {
                {
                    // With reduced motion the list jumps to the top at once; otherwise the
                    // animated routine runs in the composition's coroutine scope.
                    scope.launch {
                        if (reducedMotion) {
                            listState.scrollToItem(0)
                        } else {
                            smoothScrollToTop(listState = listState, minSpeedPxPerSec = minSpeedPxPerSec)
                        }
                    }
                }
            },
        )
    }
}

/**
 * Scroll-to-top driven by frame time. Each frame covers an exponential-decay
 * fraction of the remaining distance with [minSpeedPxPerSec] as a speed floor.
 * Lists further down than [HOME_SCROLL_TOP_JUMP] items first jump there; if the
 * animation runs out of time or stalls, the list snaps to the top.
 */
suspend fun smoothScrollToTop(
    listState: LazyListState,
    minSpeedPxPerSec: Float,
) {
    // A list already at the very top returns without starting a scroll.
    if (listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0) {
        return
    }
    // Example: at index 200 the list first jumps to item 24 with offset 0, and the animation
    // starts from there.
    if (listState.firstVisibleItemIndex > HOME_SCROLL_TOP_JUMP) {
        listState.scrollToItem(HOME_SCROLL_TOP_JUMP, scrollOffset = 0)
    }
    listState.scroll {
        // Checked again inside the scroll block because the jump above may have changed the
        // position.
        if (listState.firstVisibleItemIndex <= 0 && listState.firstVisibleItemScrollOffset <= 0) return@scroll
        var elapsedSec = 0f
        // Long.MIN_VALUE marks that no frame has been seen yet.
        var lastFrame = Long.MIN_VALUE
        while (true) {
            val frameNanos = withFrameNanos { it }
            // The first frame assumes 1/60 s. Later frame gaps are clamped to 1–50 ms, so a long
            // hitch cannot produce one huge step or an early timeout.
            val dt = if (lastFrame == Long.MIN_VALUE) {
                1f / 60f
            } else {
                ((frameNanos - lastFrame) / 1_000_000_000f).coerceIn(0.001f, 0.05f)
            }
            elapsedSec += dt
            // On timeout the loop stops, and the code after the block snaps the list to the top.
            if (elapsedSec > HOME_SCROLL_TOP_MAX_SEC) {
                return@scroll
            }
            val remaining = estimateRemainingTopPx(listState)
            // Example: with dt = 1/60, 1 − e^(−11/60) ≈ 0.168, so 1000 px remaining gives a step
            // of about 168 px, while the 520 px/s floor gives only about 8.7 px.
            val decayStep = remaining * (1f - kotlin.math.exp(-HOME_SCROLL_TOP_DAMPING * dt))
            val speedStep = minSpeedPxPerSec * dt
            // The step is capped at the remaining distance only on item 0, where that distance is
            // exact; elsewhere it is an estimate, so a larger step is allowed.
            val step = if (listState.firstVisibleItemIndex == 0) {
                decayStep.coerceAtLeast(speedStep).coerceAtMost(remaining)
            } else {
                decayStep.coerceAtLeast(speedStep)
            }
            // A negative delta moves toward the top. If less than half a pixel is consumed, the
            // list cannot move further and the loop treats it as a stall.
            val consumed = scrollBy(-step)
            if (abs(consumed) < 0.5f) return@scroll
            // The frame time is recorded only after a step that moved the list, so the next dt is
            // measured from this frame.
            lastFrame = frameNanos
            if (listState.firstVisibleItemIndex <= 0 && listState.firstVisibleItemScrollOffset <= 0) {
                return@scroll
            }
        }
    }
    // Reached after the loop ends by timeout or stall; if the list is not yet at the top, the
    // final scrollToItem snaps it there.
    if (listState.firstVisibleItemIndex <= 0 && listState.firstVisibleItemScrollOffset <= 0) {
        return
    }
    listState.scrollToItem(0, scrollOffset = 0)
}

/** Estimates the pixel distance to the top of the list from the average visible item size. */
private fun estimateRemainingTopPx(listState: LazyListState): Float {
    // On the first item the offset is the exact distance left, so no estimate is needed.
    if (listState.firstVisibleItemIndex == 0) {
        return listState.firstVisibleItemScrollOffset.toFloat()
    }
    val layout = listState.layoutInfo
    // Clamped to at least 1 so the fallback item size below can never be 0 from an empty viewport.
    val viewportSize = (layout.viewportEndOffset - layout.viewportStartOffset).coerceAtLeast(1)
    // The average size comes from the items now laid out; with none visible, it falls back to 8%
    // of the viewport.
    val avgItemSize = layout.visibleItemsInfo.takeIf { it.isNotEmpty() }
        ?.let { items -> items.sumOf { it.size }.toFloat() / items.size }
        ?: viewportSize * 0.08f
    val estimatedAbove = avgItemSize * (listState.firstVisibleItemIndex - 1)
    // Example: viewport 2000, average item 100, index 5, offset 30 gives 1100 + 400 + 30 = 1530
    // px.
    return viewportSize * 0.55f + estimatedAbove + listState.firstVisibleItemScrollOffset
}
