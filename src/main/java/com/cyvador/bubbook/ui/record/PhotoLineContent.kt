package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.AppMemberBadge
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.theme.AppPalette
import java.io.File

/**
 * Renders the photo field of a record as a composable function object: a blank photoPath shows an
 * add button, any other value shows a thumbnail with change and remove actions. The path is fixed
 * per instance, so a picked or removed photo appears only when the caller builds a new instance
 * with the new path.
 */
internal class PhotoLineContent(
    private val photoPath: String,
    private val palette: AppPalette,
    private val onPick: () -> Unit,
    private val onRemove: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The lambdas below capture these locals rather than reading the instance properties.
        val palette = palette
        val onPick = onPick
        val onRemove = onRemove
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A path that is empty or only whitespace counts as no photo.
            if (photoPath.isBlank()) {
                val addPhotoLabel = stringResource(R.string.action_add_photo)
                // The remember keeps one shape instance across recompositions of this branch.
                val shape = remember { WobbleShape(cornerRadius = 6.dp, seed = 95) }
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .graphicsLayer { rotationZ = -3f }
                        .drawBehind {
                            // The cast holds only while WobbleShape returns a generic outline; any
                            // other outline type would throw ClassCastException here.
                            val outline = shape.createOutline(size, layoutDirection, this)
                            drawPath(
                                path = (outline as Outline.Generic).path,
                                color = palette.ink,
                                style = Stroke(
                                    width = 1.6.dp.toPx(),
                                    cap = StrokeCap.Round,
                                    join = StrokeJoin.Round,
                                ),
                            )
                        }
                        .semantics {
                            // The box shows only a plus glyph, so this label gives the button its
                            // spoken name.
                            contentDescription = addPhotoLabel
                        }
                        .appClickable(onClick = onPick)
                        .testTag("action_photo_add"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "＋",
                        color = palette.ink2,
                        fontSize = 22.sp,
                    )
                }
                // The badge depends on a composition local supplied by an ancestor, not on a
                // constructor argument.
                if (LocalPhotoNeedsMembership.current) {
                    AppMemberBadge(small = true)
                }
            } else {
                // Preview visibility is kept only in this composition, so it resets to hidden when
                // the thumbnail leaves and re-enters composition.
                val photoPreviewRequested = remember { mutableStateOf(false) }
                // URIs are loaded as strings, plain paths as files
                val model = remember(photoPath) {
                    if (photoPath.startsWith("content:") || photoPath.startsWith("file:")) {
                        photoPath
                    } else {
                        File(photoPath)
                    }
                }
                // The border and the clip share one shape so their corners line up.
                val thumbnailShape = RoundedCornerShape(4.dp)
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .graphicsLayer { rotationZ = 2f }
                        .drawBehind {
                            // The shadow is offset 1dp right and 2dp down at full box size; it is
                            // drawn before the clip in the chain, so the rounded clip does not cut
                            // it off.
                            drawRect(
                                color = palette.hardShadow.copy(alpha = 0.18f),
                                topLeft = Offset(1.dp.toPx(), 2.dp.toPx()),
                                size = size,
                            )
                        }
                        .border(3.dp, palette.surface, thumbnailShape)
                        .clip(thumbnailShape)
                        .appClickable { photoPreviewRequested.value = true }
                        .testTag("field_photo_thumb"),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Crop scaling fills the whole 44dp square, trimming whatever overflows.
                    AsyncImage(
                        model = model,
                        contentDescription = stringResource(R.string.copy_record_photo),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Changing the photo calls the same onPick callback as the add button.
                TextAction(
                    text = stringResource(R.string.action_change_photo),
                    onClick = onPick,
                    testTag = "action_photo_replace",
                    )
                // Removal only calls onRemove; the blank state appears once the caller supplies an
                // empty path.
                TextAction(
                    text = stringResource(R.string.action_remove_photo),
                    onClick = onRemove,
                    testTag = "action_photo_remove",
                    tone = TextTone.Muted,
                    )
                if (photoPreviewRequested.value) {
                    // The dialog reuses the thumbnail's model, and dismissing it clears the flag
                    // so the dialog leaves composition.
                    PhotoPreviewDialog(model = model, onDismiss = { photoPreviewRequested.value = false })
                }
            }
        }
    }
}
