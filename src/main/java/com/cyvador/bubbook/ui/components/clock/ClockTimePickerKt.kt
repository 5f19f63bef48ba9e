/*
 * Draws a draggable analog clock face for choosing an hour on a two-ring 24-hour dial or a minute
 * on a 60-step dial. Two Animatables hold the hand's angle, in radians clockwise from 12 o'clock,
 * and its distance from the centre in dp. A LaunchedEffect eases them toward the current value
 * while nothing is being dragged, and the pointer handler snaps them straight to the touch during
 * a drag. Touch positions become values reported through onHourChange or onMinuteChange, and
 * onDragFinished fires once per gesture after the pointer lifts. The hand line is drawn behind the
 * labels, and the knob is placed by rotating a full-size layer and shifting the knob along it.
 */
package com.cyvador.bubbook.ui.components.clock

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import com.cyvador.bubbook.ui.theme.scrapNumStyle
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Face diameter. The knob offset below measures from half of it (138dp), which is the distance
 * from the centre to the top edge.
 */
private val FaceSize = 276.dp
private val KnobSize = 36.dp
// ----- clock face -----------------------------------------------------------

/**
 * The analog clock face with drag handling and active-hand rotation.
 */
@Composable
internal fun AnalogClockFace(
  mode: ClockMode,
  hour: Int,
  minute: Int,
  onHourChange: (Int) -> Unit,
  onMinuteChange: (Int) -> Unit,
  onMinuteMode: () -> Unit,
) {
  val palette = LocalAppPalette.current
  val reducedMotion = LocalReducedMotion.current
  val scope = rememberCoroutineScope()
  val density = LocalDensity.current
  val facePx = with(density) { FaceSize.toPx() }
  val knobPx = with(density) { KnobSize.toPx() }
  // Pixels per dp. It converts touch distances to dp in the pointer handler and converts the hand
  // radius back to pixels for the knob offset.
  val densityScale = density.density

  // Hand angle (radians) and hand length (dp units).
  val handAngle = remember { Animatable(ClockTimeLogic.hourToAngle(hour)) }
  // 70dp is the inner ring (hours 12 to 23) and 110dp is the outer ring. These match the label
  // radii used below.
  val handRadius = remember { Animatable(if (ClockTimeLogic.isInnerHour(hour)) 70f else 110f) }

  // Drag state.
  val isDragging = remember { mutableStateOf(false) }
  val pointerPos = remember { mutableStateOf<Offset?>(null) }

  val faceBrush = palette.accent

  // Move the hand when the value or mode changes; skipped while dragging, snapped under reduced motion.
  LaunchedEffect(mode, hour, minute, isDragging.value) {
    // During a drag the pointer handler already snaps the hand, and animating here as well would
    // fight it. When isDragging turns false, this effect reruns and settles the hand on the final
    // value.
    if (isDragging.value) return@LaunchedEffect
    val target =
      when (mode) {
        ClockMode.Hour -> ClockTimeLogic.hourToAngle(hour)
        else -> ClockTimeLogic.minuteToAngle(minute)
      }
    // Minutes always sit on the outer ring, so the radius returns to 110 after switching from an
    // inner hour.
    val targetRadius = if (mode == ClockMode.Hour && ClockTimeLogic.isInnerHour(hour)) 70f else 110f
    // The target is expressed relative to the current angle through shortestDelta, so the hand
    // moves on from wherever it is rather than from a fixed range.
    val targetAngle = handAngle.value + ClockTimeLogic.shortestDelta(handAngle.value, target)
    if (reducedMotion) {
      handAngle.snapTo(targetAngle)
      handRadius.snapTo(targetRadius)
    } else {
      // Angle and radius animate in parallel as children of the effect, so a key change cancels
      // both together.
      launch { handAngle.animateTo(targetAngle) }
      launch { handRadius.animateTo(targetRadius) }
    }
  }

  Box(
    modifier = Modifier.fillMaxWidth().height(FaceSize),
    contentAlignment = Alignment.Center,
  ) {
    // ----- background ring ----------------------------------------------
    Box(
      modifier =
        Modifier
          .size(FaceSize)
          .sketchCard(
            palette.surface2.copy(alpha = 0.7f),
            palette.ink.copy(alpha = 0.8f),
            FaceSize / 2,
            61,
          )
          .pointerInput(mode) {
            // Maps a touch point to the value under it and moves the hand there.
            fun track(position: Offset) {
              pointerPos.value = position
              val dx = position.x - size.width / 2f
              val dy = position.y - size.height / 2f
              val twoPi = (2 * PI).toFloat()
              // atan2(dx, -dy) measures clockwise from 12 o'clock because screen y grows downward.
              // Adding 2π and taking the remainder maps it into [0, 2π), so a touch straight right
              // of centre gives π/2.
              val angle = (atan2(dx, -dy) + twoPi) % twoPi
              if (mode == ClockMode.Hour) {
                // Rounds to the nearest of 12 slots, so π/2 gives 3. A touch just left of 12
                // o'clock rounds to 12 and wraps to 0.
                val slot = (angle / twoPi * 12f).roundToInt() % 12
                // Touches nearer than midway between the two rings pick the inner ring.
                val inner = sqrt(dx * dx + dy * dy) / densityScale < 90f
                // Inner slots map to 12 to 23 with 12 at the top, and outer slots map to 0 to 11.
                // An inner touch at 3 o'clock gives 15.
                val newHour = if (inner) (if (slot == 0) 12 else slot + 12) else slot
                // Snapping instead of animating keeps the hand under the finger without lag.
                scope.launch {
                  handAngle.snapTo(
                    handAngle.value +
                      ClockTimeLogic.shortestDelta(handAngle.value, ClockTimeLogic.hourToAngle(newHour)),
                  )
                  handRadius.snapTo(if (inner) 70f else 110f)
                }
                onHourChange(newHour)
              } else {
                // The dial has 60 steps of 6 degrees each. A touch straight below centre (π) gives
                // 30, and a rounded 60 wraps to 0.
                val newMinute = (angle / twoPi * 60f).roundToInt() % 60
                scope.launch {
                  handAngle.snapTo(
                    handAngle.value +
                      ClockTimeLogic.shortestDelta(handAngle.value, ClockTimeLogic.minuteToAngle(newMinute)),
                  )
                }
                onMinuteChange(newMinute)
              }
            }
            // In each gesture the code marks dragging, tracks the first touch, then follows and
            // consumes every move. After the pointer lifts or the drag ends, it clears the drag
            // state and reports completion once.
            awaitEachGesture {
              val down = awaitFirstDown()
              isDragging.value = true
              track(down.position)
              drag(down.id) { change ->
                track(change.position)
                change.consume()
              }
              isDragging.value = false
              pointerPos.value = null
              onMinuteMode()
            }
          }
          .drawBehind {
            val currentAngle = handAngle.value
            val currentDist = handRadius.value.dp.toPx()
            val cx = size.width / 2f
            val cy = size.height / 2f
            // r is the knob radius. Stopping the line r short of the hand distance makes it end at
            // the knob's inner edge.
            val r = KnobSize.toPx() / 2f

            // Line to the knob and the centre dot.
            val endClock = Offset((cx + sin(currentAngle) * (currentDist - r)), cy - cos(currentAngle) * (currentDist - r))
            drawLine(color = faceBrush, start = Offset(cx, cy), end = endClock, strokeWidth = 2.2f.dp.toPx(), cap = StrokeCap.Round)
            drawCircle(color = faceBrush, radius = 4f.dp.toPx(), center = Offset(cx, cy))
          },
      contentAlignment = Alignment.Center,
    ) {
      // Numbers — drawn over the face background.
      if (mode == ClockMode.Hour) {
        for (h in 0 until 12) {
          // Outer labels 0 to 11 and inner labels 12 to 23 share one angle per slot. The last
          // argument highlights the label equal to the current hour.
          ClockNum("$h", h / 12f * (2 * PI).toFloat(), 110f, palette.ink, 16.sp, h == hour)
          val ih = if (h == 0) 12 else h + 12
          ClockNum("$ih", h / 12f * (2 * PI).toFloat(), 70f, palette.ink2, 13.5.sp, ih == hour)
        }
      } else {
        for (m in 0 until 12) {
          // Only multiples of five are labelled, so a highlight appears only when the minute is
          // exactly one of them.
          ClockNum("${m * 5}", m / 12f * (2 * PI).toFloat(), 110f, palette.ink, 16.sp, m * 5 == minute)
        }
      }

      // ----- rotating hand + knob -----------------------------------------
      Box(
        modifier =
          Modifier
            .graphicsLayer { rotationZ = (handAngle.value.toDouble() * (180.0 / PI)).toFloat() }
            .size(FaceSize),
        contentAlignment = Alignment.TopCenter,
      ) {
        // TopCenter alignment starts the knob at the top edge. The translation moves its centre to
        // handRadius dp from the face centre, for example 138 − 110 − 18 = 10dp for the outer ring
        // and 50dp for the inner ring. The parent layer's rotation then carries it round the face.
        Box(
          modifier =
            Modifier
              .graphicsLayer {
                // Offset from face center along the rotated Y axis.
                translationY = (facePx / 2f) - (handRadius.value * densityScale) - knobPx / 2f
                // counter-rotate so the number inside always reads upright
                rotationZ = -(handAngle.value.toDouble() * (180.0 / PI)).toFloat()
                // grow/shrink feedback while dragging
                val scale = if (isDragging.value) 1.06f else 1f
                scaleX = scale
                scaleY = scale
              }
              .size(KnobSize)
              .background(faceBrush, CircleShape)
              .border(1.6f.dp, palette.ink, CircleShape),
          contentAlignment = Alignment.Center,
        ) {
          // Shows the exact current value, even when it lies between labelled minute slots.
          Text(
            text = if (mode == ClockMode.Hour) "$hour" else "$minute",
            style = scrapNumStyle(15.sp, palette.onAccent).copy(fontWeight = FontWeight.SemiBold),
          )
        }
      }
    }
  }
}
