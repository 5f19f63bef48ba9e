/*
 * Gives drawn content a stepping, sketchy wobble that runs on one shared clock. ProvideBoilClock
 * creates a BoilHub and runs a coroutine that moves its index through 0, 1, 2 every 125 ms while
 * at least one subscriber is counted. rememberBoil adds to or removes from the hub's subscriber
 * count and gives each call site a Boil that wraps its own GraphicsLayer. During drawing,
 * Boil.draw asks the hub for the effect that matches the current index, records the content into
 * the padded layer and draws that layer.
 */
package com.cyvador.bubbook.ui.components.sketch

import android.graphics.RuntimeShader
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import com.cyvador.bubbook.ui.theme.rememberUiStarted
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.ceil

/**
 * A live wobble for drawn content. [draw] records the content into a padded
 * graphics layer and draws it through the hub's current RuntimeShader render
 * effect. Obtained from [rememberBoil].
 */
class Boil internal constructor(private val hub: BoilHub, private val layer: GraphicsLayer) {

  fun draw(scope: DrawScope, block: DrawScope.() -> Unit) {
    // The pad is rounded to whole pixels, so 4 dp at density 2.75 gives 11 px. The same value
    // shifts the layer and widens it.
    val pad = scope.run { BoilPad.roundToPx() }
    // The effect for the hub's current keyframe index.
    layer.renderEffect = hub.effect(scope.density)
    // Pad past the content's bounds: the displacement moves pixels up to the shader's
    // scale, so without slack the warped outline would be cut off at the layer's edges.
    layer.topLeft = IntOffset(-pad, -pad)
    // The recorded size is the content size rounded up, plus the pad on each side. For example, a
    // 100.3 × 40 px area with an 11 px pad records 123 × 62 px.
    layer.record(Density(scope.density, scope.fontScale), scope.layoutDirection,
      IntSize(ceil(scope.size.width).toInt() + pad * 2, ceil(scope.size.height).toInt() + pad * 2)) {
      // This moves the content's origin inside the padding. The negative topLeft then puts the
      // content back at the scope's origin.
      drawContext.transform.translate(pad.toFloat(), pad.toFloat())
      try {
        block()
      } finally {
        // Undoing the shift in finally leaves the transform as it was found, even if block throws.
        drawContext.transform.translate(-pad.toFloat(), -pad.toFloat())
      }
    }
    scope.drawLayer(layer)
  }
}

/**
 * This is the slack added on every side of the recorded layer. It is rounded to pixels on each
 * draw.
 */
private val BoilPad = 4.dp

/**
 * The wobble shader: two octaves of seeded gradient noise displace each pixel of
 * the content by up to `scale` pixels.
 */
private const val BOIL_AGSL = """
uniform shader content;
uniform float pxPerDp;
uniform float scale;
uniform float seed;

float2 grad(float2 i) {
    float h = fract(sin(dot(i, float2(127.1, 311.7)) + seed * 13.17) * 43758.5453) * 6.2831853;
    return float2(cos(h), sin(h));
}

float noise(float2 p) {
    float2 i = floor(p);
    float2 f = fract(p);
    float2 u = f * f * (3.0 - 2.0 * f);
    float a = dot(grad(i), f);
    float b = dot(grad(i + float2(1.0, 0.0)), f - float2(1.0, 0.0));
    float c = dot(grad(i + float2(0.0, 1.0)), f - float2(0.0, 1.0));
    float d = dot(grad(i + float2(1.0, 1.0)), f - float2(1.0, 1.0));
    return mix(mix(a, b, u.x), mix(c, d, u.x), u.y);
}

float turb(float2 p) {
    return (noise(p) + 0.5 * noise(p * 2.0) + 1.0) * 0.5;
}

half4 main(float2 xy) {
    float2 p = xy / pxPerDp * 0.035;
    float2 d = float2(turb(p), turb(p + float2(37.2, 91.7))) - 0.5;
    return content.eval(xy + d * scale);
}
"""

/** Displacement scale, in dp of content offset -- a sketchy wobble, not a wave. */
private const val BOIL_SCALE_DP = 3.4f

/**
 * Carries the single shared Boil clock: the subscriber count and the current
 * keyframe index. Provided by [ProvideBoilClock]; [rememberBoil] call sites read
 * it without owning a timer of their own.
 */
internal class BoilHub {
  /**
   * This counts the live rememberBoil call sites. The provider reads it so the clock starts with
   * the first subscriber and parks at zero.
   */
  val subs = mutableIntStateOf(0)
  /**
   * The clock advances this modulo 3, giving 0, 1, 2, 0, and so on. effect() uses it to pick one
   * of the three effects.
   */
  val index = mutableIntStateOf(0)

  // Uniforms are fixed per density; the three keyframe effects build lazily once
  // per density and the shared clock parks on an index between 125 ms steps, so
  // nothing allocates in the per-frame draw path.
  private var pxPerDp = Float.NaN
  private var effects: List<RenderEffect> = emptyList()

  fun effect(pxPerDp: Float): RenderEffect {
    // NaN never equals itself, so the first call always builds the effects. After that they are
    // rebuilt only when the density changes.
    if (pxPerDp != this.pxPerDp) {
      this.pxPerDp = pxPerDp
      // Each bucket gets its own seed, so the keyframes sample different noise fields.
      effects = List(3) { bucket ->
        RuntimeShader(BOIL_AGSL).apply {
          // The shader divides pixel coordinates by this, so the noise pattern keeps the same dp
          // size at every density.
          setFloatUniform("pxPerDp", pxPerDp)
          // The scale is passed in pixels: 3.4 dp at density 2 gives 6.8 px.
          setFloatUniform("scale", BOIL_SCALE_DP * pxPerDp)
          setFloatUniform("seed", AppMotion.boilSeed(bucket))
        }.let { android.graphics.RenderEffect.createRuntimeShaderEffect(it, "content").asComposeRenderEffect() }
      }
    }
    return effects[index.intValue]
  }
}

/** Supplies every [rememberBoil] subscriber with the shared [BoilHub]; null without a [ProvideBoilClock] above. */
internal val LocalBoilHub = staticCompositionLocalOf<BoilHub?> { null }

/**
 * Provides the shared Boil clock to its [content]. One provider per tree keeps
 * a screen full of sketchy views on a single timer that runs only while a
 * subscriber is composed.
 */
@Composable
fun ProvideBoilClock(content: @Composable () -> Unit) {
  val hub = remember { BoilHub() }
  val reduced = LocalReducedMotion.current
  val started = rememberUiStarted()
  // Reading the count here recomposes the provider whenever it changes, which restarts the effect
  // keyed on it.
  val subs = hub.subs.intValue
  // One clock for every subscriber: parked while reduced motion is on, the UI
  // isn't started, or nothing is subscribed.
  LaunchedEffect(reduced, started, subs) {
    // Returning early leaves index where it stopped, so parked content shows one fixed keyframe.
    if (reduced || !started || subs == 0) return@LaunchedEffect
    while (isActive) {
      delay(125L)
      hub.index.intValue = (hub.index.intValue + 1) % 3
    }
  }
  CompositionLocalProvider(LocalBoilHub provides hub, content = content)
}

/**
 * Subscribes to the shared [ProvideBoilClock] clock and returns the live [Boil], or
 * null when the wobble should stay off: [wanted] false, no [ProvideBoilClock] above,
 * reduced motion, or an API level below 33. Each call site keeps its own
 * [GraphicsLayer].
 */
@Composable
fun rememberBoil(wanted: Boolean): Boil? {
  val hub = LocalBoilHub.current
  val live = wanted &&
    hub != null &&
    !LocalReducedMotion.current &&
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
  // The effect is keyed on hub and live, so when either changes, onDispose drops the old count
  // before the new effect adds one. The captured values keep each decrement matched to its
  // increment.
  DisposableEffect(hub, live) {
    if (live && hub != null) hub.subs.intValue += 1
    onDispose { if (live && hub != null) hub.subs.intValue -= 1 }
  }
  // rememberGraphicsLayer is called only on this branch, so when live flips, the remembered layer
  // enters or leaves the composition.
  if (live && hub != null) {
    val layer = rememberGraphicsLayer()
    return remember(hub, layer) { Boil(hub, layer) }
  }
  return null
}
