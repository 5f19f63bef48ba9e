/*
 * Draws a fixed-size peak-number badge: a coral hand-drawn circle traced in over time, with the
 * number fading in alongside it. A LaunchedEffect drives one Animatable from 0 to 1 and toggles an
 * active flag. The drawing code reads both, stroking a partial cached ring while active and a full
 * fresh path once settled, while the Text alpha follows the same progress.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.components.sketch.drawCachedStroke
import com.cyvador.bubbook.ui.components.sketch.handCirclePath
import com.cyvador.bubbook.ui.components.sketch.StrokePathCache
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import com.cyvador.bubbook.ui.theme.scrapNumStyle
import kotlinx.coroutines.delay

/** 数字徽记固定尺寸。 */
private val PeakW = 48.dp
private val PeakH = 30.dp

/**
 * 峰值数字徽记：coral 手绘圈，圈内 coral 数字。
 * 入场约 700ms 后用 400ms 描出圈，数字随进度淡入；低动效时直接定格。
 */
@Composable
private fun PeakMark(number: String, modifier: Modifier = Modifier) {
    val p = LocalAppPalette.current
    val ink = p.coral
    val reduced = LocalReducedMotion.current
    val playing = LocalStatsReplay.current
    // Under reduced motion this starts at 1, so the very first frame already shows the finished
    // badge before the effect runs.
    val anim = remember { Animatable(if (reduced) 1f else 0f) }
    // While false, drawBehind takes the full-path branch and skips the cache.
    val active = remember { mutableStateOf(!reduced) }
    // 圈的几何跨重组缓存，仅在 size 变化时重建。
    val ringCache = remember { StrokePathCache { handCirclePath(it) } }

    // Keyed on playing as well, so a new LocalStatsReplay value cancels any running pass and
    // replays the entrance.
    LaunchedEffect(reduced, playing) {
        if (reduced) { anim.snapTo(1f); active.value = false; return@LaunchedEffect }
        active.value = true
        // Resetting to 0 lets a replay start from an empty ring even after an earlier run ended at
        // 1.
        anim.snapTo(0f)
        delay(700L)
        anim.animateTo(1f, AppMotion.write(400, AppMotion.cssEaseOut))
        // Reached only when animateTo completes, switching drawing to the settled full circle.
        active.value = false
    }

    Box(
        modifier = modifier
            .size(PeakW, PeakH)
            .graphicsLayer { clip = false } // 轻微标记幅度可外探，不硬切
            .drawBehind {
                val stroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                if (!active.value) {
                    // 定格终态：直接画完整的圈。
                    drawPath(handCirclePath(size), color = ink, style = stroke)
                } else {
                    // 入场：按进度描出缓存的圈。
                    ringCache.sync(size)
                    // The ring is drawn up to anim.value, so 200ms into the 400ms trace roughly
                    // half of it shows.
                    drawCachedStroke(ringCache, anim.value, ink, stroke)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The label's alpha is tied to the same progress value, so it is invisible during the
        // 700ms wait.
        Text(
            text = number,
            // 不受宽度限制，水平居中于徽记框（= 圈心）。
            modifier = Modifier
                .wrapContentWidth(Alignment.CenterHorizontally, unbounded = true)
                .graphicsLayer { alpha = anim.value.coerceIn(0f, 1f) },
            softWrap = false,
            maxLines = 1,
            style = scrapNumStyle(13.sp, ink),
        )
    }
}
