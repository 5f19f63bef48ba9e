/*
 * Draws a hand-sketched toggle pill for keeping the screen on and binds it to an on/off setting
 * stored per key. rememberKeepScreenOnBinding reads the stored map as lifecycle-aware state, works
 * out checked for one key and passes shouldKeepScreenOn into KeepScreenOnEffect. It returns a
 * toggle that writes the opposite value back from a coroutine. KeepScreenOnEffect registers a
 * per-call-site token with appScreenKeepAwake only while the lifecycle owner is resumed, and
 * copies the returned flag into the view's keepScreenOn. KeepAwakeButton only draws from checked
 * and calls onToggle; its bulb glyph is parsed once from path strings laid out on a 24-unit grid.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.KeepScreenOnStore
import com.cyvador.bubbook.data.datastore.AppScreenKeepAwake
import com.cyvador.bubbook.data.datastore.keepScreenOnEnabled
import com.cyvador.bubbook.data.datastore.shouldKeepScreenOn
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import kotlinx.coroutines.launch

/**
 * 「屏幕常亮」开关按钮：激活时芥末色填充、实线描边并显示灯泡光芒；待机时虚线描边。
 */
@Composable
fun KeepAwakeButton(
    checked: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    tag: String = "action_record_keep_screen_on",
) {
    val palette = LocalAppPalette.current
    // Remembered so the same shape instance survives recompositions; the outline is still rebuilt
    // at draw time from the current size.
    val sketch = remember { WobbleShape(cornerRadius = 12.dp, 97) }
    // Path strings are parsed once per composition instance, so drawing never re-parses them.
    val bulbPath = remember { BULB_BODY_PATH.toSketchPath() }
    val bulbBasePath = remember { BULB_BASE_PATH.toSketchPath() }
    val bulbRaysPath = remember { BULB_RAYS_PATH.toSketchPath() }
    val label = stringResource(R.string.form_keep_screen_on)
    val a11yLabel = stringResource(R.string.form_keep_screen_on_a11y)
    // Null when unchecked, which makes drawBehind skip the fill pass; night mode uses a weaker
    // alpha (0.24 versus 0.42) so mustard does not glare on dark backgrounds.
    val fillColor =
        if (checked) palette.mustard.copy(alpha = if (palette.night) 0.24f else 0.42f) else null
    val strokeColor =
        when {
            // The night check must come before the plain checked branch, or night mode would
            // always get ink.
            checked && palette.night -> palette.mustard
            checked -> palette.ink
            else -> palette.ink3
        }
    val bulbColor = if (checked) palette.ink else palette.ink2
    val bulbGlow = palette.mustard.copy(alpha = if (palette.night) 0.75f else 0.85f)
    val bulbRayColor = if (palette.night) palette.lampSoft else palette.coral

    Box(
        modifier =
            modifier
                .widthIn(min = 44.dp)
                .height(32.dp)
                .semantics(mergeDescendants = true) {
                    contentDescription = a11yLabel
                    toggleableState = ToggleableState(checked)
                }
                .appClickable(pressScale = 0.94f, onClick = onToggle)
                .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier =
                Modifier
                    .height(32.dp)
                    .drawBehind {
                        // The outline is built inside drawBehind from the live size, so it follows
                        // width changes caused by the label text.
                        val outline = sketch.createOutline(size, layoutDirection, this)
                        // Relies on WobbleShape returning Outline.Generic; the cast throws for any
                        // other outline type.
                        val path = (outline as Outline.Generic).path
                        fillColor?.let { drawPath(path, it) }
                        drawPath(
                            path = path,
                            color = strokeColor,
                            style =
                                Stroke(
                                    width = 1.4.dp.toPx(),
                                    cap = StrokeCap.Round,
                                    join = StrokeJoin.Round,
                                    pathEffect =
                                        if (checked) {
                                            null
                                        } else {
                                            PathEffect.dashPathEffect(
                                                floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
                                            )
                                        },
                                ),
                        )
                    }
                    .padding(start = 9.dp, end = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Canvas(modifier = Modifier.size(18.dp)) {
                // Maps the 24-unit path grid onto the canvas: at density 2, 18 dp is 36 px, so s =
                // 1.5. Stroke widths inside the transform scale too, so 1.7 units draw about 2.55
                // px.
                val s = size.width / 24f
                withTransform({ scale(s, s, pivot = Offset.Zero) }) {
                    if (checked) {
                        // A filled copy of the bulb, shifted by about one unit, is drawn first so
                        // the outline strokes sit on top of the glow.
                        translate(left = 1.1f, top = 1.0f) {
                            drawPath(bulbPath, bulbGlow)
                        }
                    }
                    drawPath(
                        bulbPath,
                        color = bulbColor,
                        style =
                            Stroke(
                                width = 1.7f,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            ),
                    )
                    drawPath(
                        bulbBasePath,
                        color = bulbColor,
                        style =
                            Stroke(
                                width = 1.7f,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            ),
                    )
                    // Rays appear only in the active state, in coral by day and lampSoft at night.
                    if (checked) {
                        drawPath(
                            bulbRaysPath,
                            color = bulbRayColor,
                            style =
                                Stroke(
                                    width = 1.7f,
                                    cap = StrokeCap.Round,
                                    join = StrokeJoin.Round,
                                ),
                        )
                    }
                }
            }
            // The label shares bulbColor with the icon, so text and glyph dim together when
            // unchecked.
            FitText(
                text = label,
                color = bulbColor,
                fontSize = 13.5.sp,
                minFontSize = 11.sp,
                lineHeight = 14.sp,
                fontWeight = if (checked) FontWeight.Medium else FontWeight.Normal,
            )
        }
    }
}

@Composable
fun KeepScreenOnEffect(keepOn: Boolean) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner starts from its own current state instead of the
    // previous one.
    val resumed =
        remember(lifecycleOwner) {
            mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        }
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> resumed.value = true
                    Lifecycle.Event.ON_PAUSE -> resumed.value = false
                    else -> Unit
                }
            }
        // Re-read here because the owner may have changed state between composition and the effect
        // starting.
        resumed.value = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val view = LocalView.current
    // tokenRef 标识本调用点在 appScreenKeepAwake 中的占用，释放时据此撤销。
    val tokenRef = remember { Any() }
    // Stays false while paused, so leaving the screen drops the hold even when keepOn is true.
    val desired = keepOn && resumed.value
    // Keyed on desired, so every change disposes the old effect (release) before the new one runs
    // setActive.
    DisposableEffect(view, desired) {
        // The view flag takes the Boolean returned by appScreenKeepAwake rather than desired
        // itself.
        view.keepScreenOn = AppScreenKeepAwake.setActive(tokenRef, desired)
        onDispose {
            // The release result is written back as well, so the flag reflects whatever state
            // appScreenKeepAwake reports after this token leaves.
            view.keepScreenOn = AppScreenKeepAwake.release(tokenRef)
        }
    }
}

/**
 * 绑定按 key 持久化的「屏幕常亮」开关，返回 (checked, onToggle)。
 * [bookNoteKey] 为 null 时返回关闭态与空操作。
 */
@Composable
fun rememberKeepScreenOnBinding(
    bookNoteKey: String?,
    keepOnVisible: Boolean = true,
): Pair<Boolean, () -> Unit> {
    // A null key returns false and a remembered no-op, without reading the store or running
    // KeepScreenOnEffect.
    if (bookNoteKey == null) {
        val noop: () -> Unit = remember { {} }
        return false to noop
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeding with snapshot() lets the first frame show the last known map before the flow emits.
    val enabledMap by KeepScreenOnStore.enabledFlow(context).collectAsStateWithLifecycle(
        initialValue = KeepScreenOnStore.snapshot(),
    )
    // The lookup is null for a key that was never set; keepScreenOnEnabled turns that into a
    // Boolean.
    val checked = keepScreenOnEnabled(enabledMap[bookNoteKey])
    KeepScreenOnEffect(shouldKeepScreenOn(keepOnVisible, checked))
    // Keyed on checked so the lambda writes the inverse of the current value; for example, checked
    // true writes false. A stale capture would write the same value again.
    val onToggle: () -> Unit =
        remember(scope, context, bookNoteKey, checked) {
            {
                // The write is asynchronous, so checked changes only when enabledFlow emits the
                // updated map.
                scope.launch {
                    KeepScreenOnStore.setEnabled(
                        context = context,
                        key = bookNoteKey,
                        enabled = !checked,
                    )
                }
            }
        }
    return checked to onToggle
}

/**
 * All bulb path data uses a 24×24 coordinate grid, matching the scale factor in KeepAwakeButton.
 */
private const val BULB_BASE_PATH = "M10.2 19.3 h3.6 M10.8 21.6 h2.4"

private const val BULB_BODY_PATH =
    "M12 5.4 a5.2 5.2 0 0 0 -3.1 9.4 c0.6 0.5 0.9 1.2 1 2 h4.2 " +
        "c0.1 -0.8 0.4 -1.5 1 -2 A5.2 5.2 0 0 0 12 5.4 z"

/**
 * Rays are separate open segments, so they are only ever stroked, never filled.
 */
private const val BULB_RAYS_PATH =
    "M12 1.6 v1.5 M4.7 5.4 l1.2 1 M19.3 5.4 l-1.2 1 M3.1 11.1 h1.6 M19.3 11.1 h1.6"

/**
 * Parses SVG-style path data into a Compose Path once, for reuse across draws.
 */
private fun String.toSketchPath(): Path =
    PathParser().parsePathString(this).toPath()
