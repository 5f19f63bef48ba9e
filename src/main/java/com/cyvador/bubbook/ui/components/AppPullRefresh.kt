@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
/*
 * Wraps the Material 3 pull-to-refresh container with a hand-drawn spinning indicator, and lays a
 * toast over both. One PullToRefreshState is created here and shared between the container, which
 * updates it as the user drags, and the indicator, which reads its distanceFraction on every
 * frame. That fraction sets the indicator's slide, fade, arc length and caption. While refreshing,
 * the indicator stays fully shown with a fixed arc, and it spins unless reduced motion is on.
 */
package com.cyvador.bubbook.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.pullReleaseCaptionVisible
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion

/**
 * The toast parameters pass straight through to AppOverlayToast, so callers control the
 * pull-to-refresh and the toast through one call.
 */
@Composable
fun AppPullRefreshBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    toast: String? = null,
    toastActionLabel: String? = null,
    toastActionOpType: String? = null,
    onToastAction: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // The same state object goes to both the container and the indicator, so the indicator follows
    // the real drag distance.
    val state = rememberPullToRefreshState()
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        PullToRefreshBox(
            modifier = Modifier.fillMaxSize(),
            isRefreshing = refreshing,
            onRefresh = onRefresh,
            state = state,
            indicator = {
                SketchRefreshIndicator(
                    state = state,
                    isRefreshing = refreshing,
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            },
            content = content,
        )
        // This is declared after PullToRefreshBox inside the same Box, so the toast draws above
        // the list and the indicator.
        AppOverlayToast(
            message = toast,
            actionLabel = toastActionLabel,
            actionTag = toastActionOpType,
            onAction = onToastAction,
        )
    }
}

@Composable
private fun SketchRefreshIndicator(
    state: PullToRefreshState,
    isRefreshing: Boolean,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    val reducedMotion = LocalReducedMotion.current
    // Spin only while refreshing and when motion is not reduced.
    val spinTransition = if (isRefreshing && !reducedMotion) {
        rememberInfiniteTransition(label = "refreshSpin")
    } else {
        null
    }
    // The angle is null whenever no transition exists, and the rotation below then falls back to 0
    // degrees. One turn takes 900 ms at constant speed.
    val angle = spinTransition?.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(900, easing = LinearEasing),
        ),
        label = "refreshSpinAngle",
    )
    Column(
        modifier = modifier.graphicsLayer {
            // The fraction is capped at 1.4 so the indicator can overshoot past the threshold a
            // little. Alpha clamps at 1, so past a full pull the indicator is opaque but still
            // moving.
            val visible = if (isRefreshing) 1f else state.distanceFraction.coerceIn(0f, 1.4f)
            // At rest the offset is minus its own height, which hides it above the top edge. At
            // fraction 1.0 its bottom edge sits exactly at the positional threshold.
            translationY = PullToRefreshDefaults.PositionalThreshold.toPx() * visible - size.height
            alpha = visible.coerceIn(0f, 1f)
        },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .graphicsLayer { rotationZ = angle?.value ?: 0f }
                .size(40.dp)
                .sketchCard(palette.surface, palette.ink, 20.dp, 31)
                .drawBehind {
                    // The arc grows with the pull, so half a pull (0.5) draws 150 degrees, up to
                    // 300 at the threshold. While refreshing it is a fixed 270-degree arc that the
                    // rotationZ layer turns. The 11 dp inset on each side leaves an 18 dp arc
                    // inside the 40 dp box.
                    val sweep = if (isRefreshing) 270f else state.distanceFraction.coerceIn(0f, 1f) * 300f
                    drawArc(
                        color = palette.accent,
                        startAngle = -90f,
                        sweepAngle = sweep,
                        useCenter = false,
                        topLeft = Offset(11.dp.toPx(), 11.dp.toPx()),
                        size = Size(size.width - 22.dp.toPx(), size.height - 22.dp.toPx()),
                        style = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round),
                    )
                },
        )
        // The caption is decided from the same distance and refresh flag, so it appears and
        // disappears as the drag changes.
        if (pullReleaseCaptionVisible(state.distanceFraction, isRefreshing)) {
            Text(
                text = stringResource(R.string.home_pull_refresh),
                modifier = Modifier.padding(top = 4.dp),
                color = palette.ink2,
                fontSize = 12.sp,
            )
        }
    }
}
