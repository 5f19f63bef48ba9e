/*
 * Draws an animated stamp card with two pre-measured text lines plus a ring of eight ink dots that
 * fly outward, all on a single Canvas. Two Animatable values start once when the composable enters
 * composition, with the ink starting 200 ms after the stamp. Every visual property is derived from
 * those two progress values inside the draw lambda through AppMotion curves.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 签到盖章 + 墨滴扩散。
 * 两个 `Animatable`(stamp/ink)驱动动画,
 * 每个 state-driven 属性都在 `Canvas` lambda 里读取 —— draw-phase-only,
 * 动画期间不触发 recomposition。
 */
@Composable
fun StampBurst(
    timeText: String,
    modifier: Modifier = Modifier,
) {
    val pal = LocalAppPalette.current
    val stampedLabel = stringResource(R.string.form_stamped)
    val textMeasurer = rememberTextMeasurer()

    val stampedStyle =
        TextStyle(color = pal.coral, fontSize = 36.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    val timeStyle = TextStyle(color = pal.coral, fontSize = 14.sp, letterSpacing = 0.3.em, textAlign = TextAlign.Center)
    // Measure text once (and only when the strings/styles change). `drawText`
    // with a prebuilt TextLayoutResult replays the cached layout every frame —
    // it does NOT re-segment/re-shape the string like a per-frame Paragraph
    // build would, keeping the animation's frames cheap.
    val density = LocalDensity.current
    val stampWidth = 192.dp
    // Only maxWidth is bounded, so both lines wrap at the 192 dp stamp width, and TextAlign.Center
    // centres each line inside that same box whose left edge is later placed at the stamp's left.
    val constraints = Constraints(maxWidth = with(density) { stampWidth.roundToPx() })
    val stampedLayout =
        remember(stampedLabel, stampedStyle, density) {
            // `measure` reruns only when label/style/density actually change.
            textMeasurer.measure(AnnotatedString(stampedLabel), stampedStyle, constraints = constraints)
        }
    val timeLayout =
        remember(timeText, timeStyle, density) {
            textMeasurer.measure(AnnotatedString(timeText), timeStyle, constraints = constraints)
        }
    // Both progress values run from 0 to 1 and are remembered, so they survive recomposition.
    val stamp = remember { Animatable(0f) }
    val ink = remember { Animatable(0f) }
    // The Unit key means the sequence starts once per entry into composition and is not restarted
    // by a new timeText.
    LaunchedEffect(Unit) {
        // coroutineScope keeps the effect alive until both child animations finish, and cancelling
        // the effect cancels both.
        coroutineScope {
            launch { stamp.animateTo(1f, AppMotion.stampClock()) }
            launch {
                // While the stamp animates, ink stays at 0 until this 200 ms delay ends.
                delay(200)
                ink.animateTo(1f, AppMotion.inkClock())
            }
        }
    }

    Canvas(modifier.fillMaxSize().graphicsLayer()) {
        val stampProgress = stamp.value
        val inkProgress = ink.value

        // === 1. 盖章 + 2. 墨滴 — 只 read `.value`,零 recompose ===

        // 1. 盖章：围绕印章中心旋转 + 缩放 + alpha（derived 值作 Canvas 变换）
        val stampW = stampWidth.toPx()
        val gapPx = 10.dp.toPx()
        val innerPadPx = 6.dp.toPx()
        // The card height adds the top gap, both measured text heights and a bottom pad. For
        // example, text heights of 48 px and 20 px with density 1 give 10 + 48 + 20 + 6 = 84 px.
        val stampH = gapPx + stampedLayout.size.height + timeLayout.size.height + innerPadPx
        // Centres the card horizontally. Its vertical position is fixed at 120 dp from the top
        // rather than centred.
        val left = (size.width - stampW) / 2
        val top = 120.dp.toPx()
        val center = Offset(left + stampW / 2, top + stampH / 2)
        // Rotation and scaling share the card centre as their pivot, so the card turns and grows
        // in place instead of drifting toward the origin.
        withTransform({ rotate(AppMotion.stampRotation(stampProgress), center) }) {
            withTransform({ scale(AppMotion.stampScale(stampProgress), AppMotion.stampScale(stampProgress), center) }) {
                // The translucent fill sits under the stroke and text and fades with the same
                // stamp alpha, capped at 70%.
                drawRoundRect(pal.bg, Offset(left, top), Size(stampW, stampH), cornerRadius = CornerRadius(12.dp.toPx()), alpha = 0.7f * AppMotion.stampAlpha(stampProgress))
                drawRoundRect(pal.coral, Offset(left, top), Size(stampW, stampH), cornerRadius = CornerRadius(12.dp.toPx()), style = Stroke(3.dp.toPx()), alpha = AppMotion.stampAlpha(stampProgress))
                // 「已签到」+ 时间。Canvas 没有 `height` 参数可居中文字，
                // 所以先量测（上面已缓存）拿真实尺寸，再手动垂直排布。
                drawText(stampedLayout, topLeft = Offset(left, top + gapPx), alpha = AppMotion.stampAlpha(stampProgress))
                // The time line starts right below the measured bottom of the first line, so the
                // two lines stack without overlapping whatever their wrapped height.
                drawText(timeLayout, topLeft = Offset(left, top + gapPx + stampedLayout.size.height), alpha = AppMotion.stampAlpha(stampProgress))
            }
        }
        // 2. 墨滴扩散：8 点从中心放射扩散
        val inkCenter = Offset(size.width / 2, 160.dp.toPx())
        val travel = AppMotion.inkTravel(inkProgress)
        val dotScale = AppMotion.inkScale(inkProgress)
        val dotAlpha = AppMotion.inkAlpha(inkProgress)
        repeat(8) { i ->
            val ring = (i % 3).toFloat()
            val r = 80.dp.toPx() + ring * 22.dp.toPx()
            // The dots are spaced every 45 degrees and offset by 0.3 rad. For example, i = 4 gives
            // ring 1, r = 102 dp and an angle of π + 0.3.
            val ang = 2f * PI.toFloat() * i / 8 + 0.3f
            val dx = cos(ang) * r * travel
            // Halving nothing but the vertical radius to 60% flattens the burst into an ellipse.
            // At travel 1, i = 4 lands about 97 dp left and 18 dp above the ink centre.
            val dy = sin(ang) * (r * 0.6f) * travel
            // Inside this loop, size is the dot diameter and shadows the DrawScope size: 4 dp for
            // ring 0 up to 10 dp for ring 2.
            val size = 4.dp.toPx() + ring * 3.dp.toPx()
            drawCircle(pal.coral, radius = size / 2 * dotScale, center = Offset(inkCenter.x + dx, inkCenter.y + dy), alpha = dotAlpha)
        }
    }
}
