/*
 * Provides the drawing pieces for the soothing-sound sheet: stroke-drawn glyphs, a swipeable
 * recording row and a per-track glyph. The recording row wraps a PaperRow inside
 * SwipeRevealAction, and its leading glyph and trailing mark follow the live and selected flags.
 * SootheTrackGlyph draws the white, pink and brown noise tracks as a moon illustration. Every
 * other track id goes to sootheTrackIcon, which throws for an id it does not list.
 */
package com.cyvador.bubbook.ui.soothe

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.soothe.SootheRecordingEntity
import com.cyvador.bubbook.ui.components.SwipeRevealAction
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.strokeIcon
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons

/** Lucide Wind，用于 dryer 曲目 */
private val SootheGlyphWind = strokeIcon(
    "lucide_wind", 24f, 24f, 1.8f,
    "M12.8 19.6A2 2 0 1 0 14 16H2",
    "M17.5 8a2.5 2.5 0 1 1 2 4H2",
    "M9.8 4.4A2 2 0 1 1 11 8H2",
)

/** Lucide AudioLines，用于 shush 曲目 */
private val SootheGlyphAudioLines = strokeIcon(
    "lucide_audio_lines", 24f, 24f, 1.8f,
    "M2 10v3", "M6 6v11", "M10 3v18", "M14 8v7", "M18 5v13", "M22 10v3",
)

/** 一条录音：可左滑露出删除按钮，行内显示名称和时长。 */
@Composable
private fun SootheRecordingRow(
    rec: SootheRecordingEntity, selected: Boolean, live: Boolean,
    onPlay: () -> Unit, onRename: () -> Unit, onDelete: () -> Unit, index: Int,
) {
    // The palette supplies the row background and both icon tints, so all colours follow the
    // current theme.
    val palette = LocalAppPalette.current
    val deleteLabel = stringResource(R.string.action_delete)
    // Both the swipe tag and the row tag below are built from rec.id, giving each recording its
    // own distinct tags. The play and rename callbacks and index are passed through unchanged.
    SwipeRevealAction(LucideIcons.Trash2, deleteLabel, "item_soothe_rec_${rec.id}", onDelete,
        onPlay, onRename, index = index) {
        // The supporting text is rec.durationMs turned into a clock string by formatSootheClock.
        PaperRow(
            rec.name,
            "row_soothe_rec_${rec.id}",
            Modifier.background(palette.bg),
            formatSootheClock(rec.durationMs),
            {
                // The leading glyph is tinted blush only while live and ink otherwise. The live
                // flag is independent of selected, so a row can show either state alone.
                Icon(
                    imageVector = SootheGlyphAudioLines,
                    contentDescription = null,
                    tint = if (live) palette.blush else palette.ink,
                    modifier = Modifier.size(22.dp),
                )
            },
            trailingRail = {
                if (selected) {
                    // The trailing rail draws this Music mark only when selected; otherwise it
                    // stays empty.
                    Icon(
                        imageVector = LucideIcons.Music,
                        contentDescription = null,
                        tint = palette.ink,
                        modifier = Modifier.size(18.dp),
                    )
                }
            },
        )
    }
}

/** 曲目小插图：white/brown/pink 三种噪音用手绘月亮，其余曲目用图标。 */
@Composable
private fun SootheTrackGlyph(soundId: String, size: Dp = 28.dp) {
    val palette = LocalAppPalette.current
    // Only the three noise ids use the Moon illustration, told apart by accent, with white keeping
    // the default. Any other id is drawn through sootheTrackIcon, which calls error() for an id it
    // does not list. A new track id must therefore be added there, or composing its glyph throws
    // IllegalStateException. The padding is a tenth of size, so the default 28.dp leaves 2.8.dp on
    // each side and a 22.4.dp icon.
    when (soundId) {
        "white" -> Illustration(IllustrationKind.Moon, size)
        "pink" -> Illustration(IllustrationKind.Moon, size, accent = palette.blush)
        "brown" -> Illustration(IllustrationKind.Moon, size, accent = palette.mustard)
        else -> Icon(
            imageVector = sootheTrackIcon(soundId),
            contentDescription = null,
            tint = palette.ink,
            modifier = Modifier
                .size(size)
                .padding(size * 0.1f),
        )
    }
}

/** id → 图标；未知 id 直接抛异常。 */
private fun sootheTrackIcon(soundId: String): ImageVector = when (soundId) {
    "twinkle" -> LucideIcons.Star
    "rain" -> SootheGlyphCloudDrizzle
    "womb" -> LucideIcons.HeartStroke
    "dryer" -> SootheGlyphWind
    "shush" -> SootheGlyphAudioLines
    "waves" -> SootheGlyphWaves
    "lullaby" -> LucideIcons.Music
    "musicbox" -> LucideIcons.Music
    else -> error("没有图标的助眠曲目: $soundId")
}
