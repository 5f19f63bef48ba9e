/*
 * StickerTile draws a tilted sticker card whose colours and outline depend on StickerState: Live
 * gets its own fill and rim, Empty gets a dashed wobbly outline, and every other state gets a
 * sketch card. The tilt and the downward drop are read from seed by stickerTurn and stickerDrop
 * inside a graphics layer. The content passes through StickerBody, which draws the icon (or a
 * spacer), a shrinking title and an optional subtitle. StickerSubtitle chooses between one line
 * and a two-line split at the first space, and SubtitleLine chooses between rolling text and
 * shrink-to-fit text.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion

/**
 * 贴纸格：按状态画实心、描边或虚线贴纸，内含图标、标题、副标题，锁定时可带邮戳。
 * 旋转与下沉由 seed 决定。
 */
@Composable
fun StickerTile(
    title: String,
    seed: Int,
    state: StickerState,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    stamp: String? = null,
    icon: (@Composable (live: Boolean) -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    testTag: String? = null,
    compact: Boolean = false,
    animate: Boolean = false,
    wide: Boolean = true,
    nightClock: Boolean = false,
    elevated: Boolean = false,
    dense: Boolean = false,
) {
    // A clickable tile must carry a test tag, and this check throws IllegalStateException
    // otherwise. Because of it, the testTag!! in clickMod cannot fail.
    check(onClick == null || testTag != null) { "可点的贴纸必须有 testTag" }
    val palette = LocalAppPalette.current
    val isLive = state == StickerState.Live

    // Only Live changes the fill. Normal, Locked, Empty and any other state use the plain surface
    // colour.
    val face = when (state) {
        StickerState.Live -> palette.stickerLive
        else -> palette.surface
    }
    val stroke = when (state) {
        StickerState.Empty -> palette.ink3
        StickerState.Live -> palette.stickerLiveRim
        else -> palette.ink
    }
    val textColor = when (state) {
        StickerState.Live -> palette.onStickerLive
        StickerState.Empty -> palette.ink3
        else -> palette.ink
    }
    val subColor = when (state) {
        StickerState.Live -> palette.stickerLiveSub
        else -> palette.ink2
    }

    // Both outline kinds receive seed + 20, while the tilt and drop below receive seed itself.
    val shapeMod = when (state) {
        StickerState.Empty -> Modifier.dashedSticker(seed + 20, stroke)
        else -> Modifier.sketchCard(
            fillColor = face,
            strokeColor = stroke,
            wobble = 16.dp,
            seed = seed + 20,
        )
    }

    val clickMod = if (onClick != null) {
        Modifier
            .appClickable(onClick = onClick)
            .testTag(testTag!!)
    } else Modifier

    // The block runs in the layer's density scope, so toPx converts the dp drop value from
    // stickerDrop into pixels there. rotationZ is in degrees.
    val graphicsMod = Modifier.graphicsLayer {
        rotationZ = stickerTurn(seed)
        translationY = stickerDrop(seed).dp.toPx()
    }

    val bodyOnly = state == StickerState.Normal || state == StickerState.Live
    // The order matters: the caller's modifier comes first, then the tilt layer, then the click,
    // then the shape. As a result the click area and the drawn outline rotate together, and any
    // padding added later falls inside the shape.
    val outerMod = modifier.then(graphicsMod).then(clickMod).then(shapeMod)
    // 没有字的有级别贴纸只画图标
    val notesOnly = bodyOnly && title.isEmpty() && subtitle == null
    if (notesOnly) {
        // The icon-only layout has nothing else to show, so a missing icon throws here instead of
        // drawing an empty sticker.
        check(icon != null) { "没有字的贴纸必须有图标" }
        Box(
            modifier = outerMod.padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            icon(isLive)
        }
        return
    }
    // The compact layout trims the sides to 2dp and uses 9dp and 8dp vertically. The dense flag
    // only shortens the vertical padding of the non-compact layout, from 10dp to 7dp.
    val innerMod = when {
        compact -> outerMod.padding(start = 2.dp, top = 9.dp, end = 2.dp, bottom = 8.dp)
        else -> outerMod.padding(
            horizontal = 4.dp,
            vertical = if (dense) 7.dp else 10.dp,
        )
    }
    val clock = if (nightClock) LocalNightClock.current else null
    // sleepMod is used only in the Normal and Live branch below, so Locked and Empty tiles never
    // get the zzz decoration even when nightClock is set.
    val sleepMod = if (clock != null) innerMod.sleepZzz(clock, subColor) else innerMod

    if (bodyOnly) {
        Column(
            modifier = sleepMod,
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            StickerBody(title, subtitle, textColor, subColor, isLive, icon, compact, animate, wide)
        }
    } else {
        Box(
            modifier = innerMod,
            contentAlignment = Alignment.TopStart,
        ) {
            // The 55% alpha sits on the text column's own layer. The stamp is a sibling outside
            // that layer, so it stays fully opaque on a dimmed tile.
            val colOnly = Modifier.fillMaxWidth().graphicsLayer {
                if (state == StickerState.Locked) alpha = 0.55f
            }
            Column(
                modifier = colOnly,
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // This branch only handles states other than Normal and Live. It passes false for
                // both live and animate, so the icon is drawn in its non-live form and the
                // subtitle never rolls.
                StickerBody(title, subtitle, textColor, subColor, false, icon, compact, false, wide)
            }
            // The stamp appears only when the tile is Locked and a stamp text is given. It is
            // pushed 4dp right and 6dp up, past the top-right corner.
            if (state == StickerState.Locked && stamp != null) {
                Box(
                    modifier = Modifier
                        .align(androidx.compose.ui.Alignment.TopEnd)
                        .offset(x = 4.dp, y = (-6).dp)
                        .padding(horizontal = 2.dp)
                        .graphicsLayer { }
                        .drawBehind {
                            // 邮戳后面先铺一层页面底色
                            drawRect(palette.bg)
                        },
                ) {
                    Stamp(text = stamp)
                }
            }
        }
    }
}

/** 窄版副标题能缩到的最小字号（sp）。 */
private const val NO_WRAP_MIN_SP = 7.5f

@Composable
private fun StickerBody(
    title: String,
    subtitle: String?,
    textColor: androidx.compose.ui.graphics.Color,
    subColor: androidx.compose.ui.graphics.Color,
    isLive: Boolean,
    icon: (@Composable (live: Boolean) -> Unit)?,
    compact: Boolean,
    animate: Boolean,
    wide: Boolean,
) {
    // The 38dp spacer holds space where an icon would be when none is given.
    if (icon != null) icon(isLive) else Spacer(Modifier.height(38.dp))
    FitText(
        text = title,
        color = textColor,
        fontSize = if (compact) 15.sp else 16.sp,
        minFontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
    if (subtitle != null) {
        // Rolling happens only when the caller asks for animation and reduced motion is off.
        StickerSubtitle(subtitle, subColor, animate && !LocalReducedMotion.current, wide)
    }
}

/**
 * 贴纸副标题。
 *
 * - 窄版（!wide）：单行，最小缩到 NO_WRAP_MIN_SP。
 * - 宽版：按 9sp 量整串，放不下且中间有空格时在第一个空格处拆成两行；否则单行。
 */
@Composable
private fun StickerSubtitle(text: String, color: androidx.compose.ui.graphics.Color, roll: Boolean, wide: Boolean) {
    if (!wide) {
        // A narrow subtitle never splits. It stays on one line and shrinks down to 7.5sp.
        SubtitleLine(text, subtitleStyle(color), color, roll, minSp = NO_WRAP_MIN_SP.sp)
        return
    }
    val base = subtitleStyle(color)
    // The whole string is measured at 9sp, which is SubtitleLine's default minimum size. A split
    // is considered only if the text will not fit even at that smallest size.
    val floor = base.copy(fontSize = 9.sp, lineHeight = 11.25.sp)
    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        val maxW = constraints.maxWidth
        val measurer = androidx.compose.ui.text.rememberTextMeasurer()
        val full = remember(text, floor, measurer) {
            measurer.measure(
                AnnotatedString(text), floor,
                maxLines = 1, softWrap = false, overflow = TextOverflow.Clip,
            )
        }
        // 可用宽度留 2dp 余量
        val avail = maxW - with(LocalDensity.current) { 2.dp.roundToPx() }
        // With unbounded width, maxWidth is Int.MAX_VALUE, and 0 means no room at all; in both
        // cases the text stays on one line. For example, with maxW 200px at density 2, avail is
        // 196, so a full width of 210 splits.
        val fallsBack = maxW > 0 && maxW != Int.MAX_VALUE && full.size.width > avail
        val split = if (fallsBack) {
            // Only the first space is used, and only if it is neither the first nor the last
            // character. "12 days" splits at index 2 into "12" and "days". "abc " has its space at
            // the last index, so it stays on one line. Any later spaces remain in the second line.
            text.indexOf(' ').takeIf { it in 1 until text.lastIndex }
        } else null
        if (split == null) {
            SubtitleLine(text, base, color, roll)
        } else {
            val rest = text.substring(split + 1)
            // The second line is measured at the base 12sp size, not at the 9sp floor, to decide
            // whether it can roll without shrinking.
            val restW = remember(rest, base, measurer) {
                measurer
                    .measure(
                        AnnotatedString(rest), base,
                        maxLines = 1, softWrap = false, overflow = TextOverflow.Clip,
                    )
                    .size.width
            }
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The first line never rolls.
                SubtitleLine(text.substring(0, split), base, color, false)
                // 下半行放得下时才跳字
                SubtitleLine(rest, base, color, roll && restW <= avail)
            }
        }
    }
}

@Composable
private fun subtitleStyle(color: androidx.compose.ui.graphics.Color): TextStyle =
    LocalTextStyle.current.merge(
        TextStyle(
            color = color,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 15.sp,
        ),
    )

/** 单行副标题：roll 时用跳字数字，否则用 FitText 按宽度缩字。 */
@Composable
private fun SubtitleLine(
    text: String,
    style: TextStyle,
    color: androidx.compose.ui.graphics.Color,
    roll: Boolean,
    minSp: androidx.compose.ui.unit.TextUnit = 9.sp,
) {
    // RollingNumber gets the fixed 12sp style and does not shrink. FitText starts at 12sp and
    // shrinks toward minSp.
    if (roll) {
        RollingNumber(value = text, style = style, textAlign = TextAlign.Center)
    } else {
        FitText(
            text = text,
            color = color,
            fontSize = 12.sp,
            minFontSize = minSp,
            lineHeight = 15.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/** 虚线矩形描边（Canvas 画路径） */
@Composable
private fun Modifier.dashedSticker(seed: Int, color: androidx.compose.ui.graphics.Color): Modifier {
    // The shape is remembered per seed. Its corner radius is always 16dp.
    val shape = remember(seed) { WobbleShape(cornerRadius = 16.dp, seed = seed) }
    return this.drawBehind {
        val outline = shape.createOutline(size, layoutDirection, this)
        // This cast assumes WobbleShape returns a path-based outline. Any other outline kind
        // throws ClassCastException while drawing.
        val path = (outline as Outline.Generic).path
        // The dash pattern is 4dp on and 3dp off, converted with the current draw density on every
        // draw.
        val dash = androidx.compose.ui.graphics.PathEffect.dashPathEffect(
            floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
        )
        drawPath(
            path = path,
            color = color,
            style = Stroke(
                width = 1.6.dp.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
                pathEffect = dash,
            ),
        )
    }
}
