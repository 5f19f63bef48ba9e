/*
 * Compose pieces for the record form: a styled field label, a text-entry dialog with an optional
 * length cap and an error slot, and a full-screen photo preview with zoom and pan.
 * NumberInputDialog owns the input text and error state. It passes them, with their setters and a
 * validity flag, to NumberInputDialogContent. PhotoPreviewDialog keeps zoom and pan as float state
 * that graphicsLayer reads, alongside Animatables and the measured image geometry. It shares all
 * of these with gesture and tap handlers that change that state. hitsPhoto unpacks the same state
 * for PhotoPreviewTransform.tapHitsPhoto.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import coil.compose.AsyncImage

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.SketchDialogWindow
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import com.cyvador.bubbook.ui.theme.fieldLabelStyle
import com.cyvador.bubbook.ui.theme.inAppTextFont

import kotlinx.coroutines.Job

@Composable
fun FieldLabel(text: String, modifier: Modifier = Modifier) {
    val colors = LocalAppPalette.current
    // The label text takes the palette's ink2 color before inAppTextFont is applied.
    val labelStyle = fieldLabelStyle.copy(color = colors.ink2).inAppTextFont()
    // The 6dp bottom padding is chained after the caller's modifier, so the gap below the label is
    // always kept.
    Text(
        text = text,
        style = labelStyle,
        modifier = modifier.padding(bottom = 6.dp),
    )
}

@Composable
fun NumberInputDialog(
    title: String,
    hint: String,
    confirmText: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> String?,
    initial: String = "",
    keyboardType: KeyboardType = KeyboardType.Number,
    suffix: String? = null,
    extraAction: (() -> Unit)? = null,
    tone: TextTone = TextTone.Danger,
    max: Int? = null,
    parse: (String) -> Int = { it.trim().length },
) {
    // The remember calls have no keys, so if initial changes after the first composition, the text
    // is not reset.
    val textState = remember { mutableStateOf(initial) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var text by textState
    var error by errorState
    val colors = LocalAppPalette.current
    // The default parse counts trimmed characters, so "  abc " yields 3. This value also goes to
    // the content as currentLength.
    val parsed = parse(text)
    // With no max, any input counts as valid, including empty text. With max = 10, parsed must be
    // between 1 and 10, so both empty text (0) and 11 characters make the input invalid.
    val isValid = max == null || parsed in 1..max
    // The lambda is rebuilt only when validity or onConfirm changes. text is read through its
    // state delegate when confirm runs, so the latest input is always submitted.
    val confirm = remember(isValid, onConfirm) {
        {
            if (isValid) {
                // A non-null result from onConfirm becomes the shown error message. A null result
                // leaves error as it was.
                onConfirm(text)?.let { error = it }
            }
        }
    }
    SketchDialogWindow(onDismissRequest = onDismiss) {
        // The dialog content gets setter lambdas instead of the state objects, so only this
        // function owns text and error.
        with(NumberInputDialogContent(
            palette = colors,
            title = title,
            keyboardType = keyboardType,
            submit = confirm,
            input = textState,
            inputError = errorState,
            hint = hint,
            maxLength = max,
            length = parsed,
            suffix = suffix,
            extraAction = extraAction?.let { stringResource(R.string.action_clear) },
            onExtra = extraAction,
            extraTone = tone,
            onDismiss = onDismiss,
            confirmText = confirmText,
            canSubmit = isValid,
        )) { Content() }
    }
}

@Composable
fun PhotoPreviewDialog(model: Any, onDismiss: () -> Unit) {
    // These three values are what graphicsLayer reads. Gesture and tap handlers change them
    // through getter and setter lambdas.
    val scaleState = remember { mutableFloatStateOf(1f) }
    val offsetXState = remember { mutableFloatStateOf(0f) }
    val offsetYState = remember { mutableFloatStateOf(0f) }
    val scale by scaleState
    val offsetX by offsetXState
    val offsetY by offsetYState
    // The Animatables start at identity (scale 1, no offset) and are handed to the gesture handler
    // along with the plain state.
    val animatedScale = remember { Animatable(1f) }
    val animatedOffsetX = remember { Animatable(0f) }
    val animatedOffsetY = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val reducedMotion = LocalReducedMotion.current
    // A single holder for a running coroutine Job, shared by the gesture and tap handlers.
    val toggleJob = remember { mutableStateOf<Job?>(null) }
    // The geometry holders stay at zero until the first layout pass or image load fills them in.
    val containerSize = remember { mutableStateOf(IntSize.Zero) }
    val imageSize = remember { mutableStateOf(IntSize.Zero) }
    val imagePosition = remember { mutableStateOf(Offset.Zero) }
    val intrinsicSize = remember { mutableStateOf(Size.Zero) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The handler is rebuilt when the scope, the reduced-motion flag, the Animatables or
        // onDismiss change. The zoom and pan values go in as lambdas, so it always reads the
        // current state.
        val gestureInput = remember(
            scope,
            reducedMotion,
            animatedScale,
            animatedOffsetX,
            animatedOffsetY,
            onDismiss,
        ) {
            PhotoPreviewTapHandler(
                previewScope = scope,
                onDismiss = onDismiss,
                imagePos = imagePosition,
                imageLayout = imageSize,
                imageIntrinsic = intrinsicSize,
                scale = scaleState,
                offsetX = offsetXState,
                offsetY = offsetYState,
                animJob = toggleJob,
                reducedMotion = reducedMotion,
                scaleAnim = animatedScale,
                offsetXAnim = animatedOffsetX,
                offsetYAnim = animatedOffsetY,
            )
        }
        // The handler's animatedScale and offset parameters receive getters for the plain scale
        // and offset state, not the Animatables.
        val tapInput = remember {
            PhotoPreviewTransformHandler(
                animJob = toggleJob,
                scale = scaleState,
                offsetX = offsetXState,
                offsetY = offsetYState,
                viewport = containerSize,
            )
        }
        // The Box fills the dialog and records its own size. The gesture handler is attached
        // before the tap handler. The gesture block is keyed on its handler, so it restarts when
        // that handler is rebuilt; the tap block uses a Unit key and is not restarted.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xE62A2420))
                .onSizeChanged { containerSize.value = it }
                .pointerInput(gestureInput) { with(gestureInput) { invoke() } }
                .pointerInput(Unit) { with(tapInput) { invoke() } }
                .testTag("screen_photo_preview"),
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(
                model = model,
                contentDescription = stringResource(R.string.copy_record_photo_preview),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .onGloballyPositioned { coords ->
                        imageSize.value = coords.size
                        // The size and position are measured inside the 16dp padding and before
                        // graphicsLayer. They describe the untransformed layout box, which is why
                        // hit-testing also takes scale and offsets.
                        imagePosition.value = coords.positionInParent()
                    }
                    .graphicsLayer {
                        // The same scale is used on both axes about the layer's default center
                        // pivot, so the photo zooms evenly from its middle.
                        scaleX = scale
                        scaleY = scale
                        translationX = offsetX
                        translationY = offsetY
                    },
                onSuccess = { intrinsicSize.value = it.painter.intrinsicSize },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

// Whether a tap lands on the displayed photo, taking its current zoom and pan into account.
internal fun hitsPhoto(
    imagePosition: MutableState<Offset>,
    imageSize: MutableState<IntSize>,
    intrinsicSize: MutableState<Size>,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    tapPosition: Offset,
): Boolean {
    // The states are unwrapped into plain numbers. The painter's intrinsic size is passed too,
    // because under ContentScale.Fit the drawn photo can be smaller than its layout box.
    return PhotoPreviewTransform.tapHitsPhoto(
        tapPosition.x,
        tapPosition.y,
        imagePosition.value.x,
        imagePosition.value.y,
        imageSize.value.width.toFloat(),
        imageSize.value.height.toFloat(),
        intrinsicSize.value.width,
        intrinsicSize.value.height,
        scale.floatValue,
        offsetX.floatValue,
        offsetY.floatValue,
    )
}
