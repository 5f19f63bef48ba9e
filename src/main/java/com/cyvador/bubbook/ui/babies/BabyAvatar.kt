/*
 * A round baby avatar: the saved photo when avatarPath names one, otherwise the nickname's first
 * character on the baby's theme colour; a ring of ringWidth in the palette's surface colour
 * frames both.
 */
package com.cyvador.bubbook.ui.babies

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.parseThemeColor
import java.io.File

/**
 * Holds no state, so each recomposition is driven only by these five parameters.
 */
@Composable
fun BabyAvatar(
    nickName: String,
    themeKey: String,
    avatarPath: String,
    size: Dp,
    ringWidth: Dp,
) {
    val palette = LocalAppPalette.current
    // Clipping before background keeps the theme colour inside the circle, and the border modifier
    // draws after the content, so the ring lies over the photo's edge.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(parseThemeColor(themeKey))
            .border(ringWidth, palette.surface, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A whitespace-only path counts as no photo and falls through to the initial.
        if (avatarPath.isNotBlank()) {
            // Crop fills the whole circle and trims overflow instead of leaving theme-colour
            // bands.
            AsyncImage(
                model = File(avatarPath),
                contentDescription = nickName,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size).clip(CircleShape),
            )
        } else {
            // offsetByCodePoints takes one whole code point, so a leading emoji's surrogate pair
            // is not split, and a blank nickname shows empty text. A 48dp avatar gives 48 × 0.42 =
            // 20.16sp.
            Text(
                text = nickName.trim().let { if (it.isEmpty()) it else it.substring(0, it.offsetByCodePoints(0, 1)) },
                color = Color.White,
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
