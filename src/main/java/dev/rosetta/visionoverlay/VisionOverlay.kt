/*
 * Draws an animated outline box, and optionally a circular badge, over each detection inside a
 * size-constrained overlay. VisionOverlay reads the available width and height and passes them,
 * with each detection's list index, to DetectionMarker, keyed by id so each marker's animation
 * state follows its detection rather than its list position. DetectionMarker gets its placement
 * from markerBounds, fades the box in through a presence value, and can pulse its scale while
 * unresolved. The badge reads the same presence and scale, so it appears and pulses with its box.
 */
package dev.rosetta.visionoverlay

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Anchors markers and optional badges over detections using normalized bounding boxes.
 * [badge] is the caller's slot for the badge content of each detection.
 */
@Composable
fun VisionOverlay(
    detections: List<Detection>,
    modifier: Modifier = Modifier,
    pulseUnresolved: Boolean = false,
    style: VisionOverlayStyle = VisionOverlayStyle(),
    badge: (@Composable (Detection) -> Unit)? = null,
) {
    BoxWithConstraints(modifier) {
        val w = maxWidth
        val h = maxHeight
        detections.forEachIndexed { index, d ->
            key(d.id) {
                DetectionMarker(d, index, w, h, pulseUnresolved, style, badge)
            }
        }
    }
}

/**
 * Placement for one detection within a [w]×[h] overlay, honoring minimum
 * box size and padding.
 */
internal fun markerBounds(
    d: Detection,
    w: Dp,
    h: Dp,
    style: VisionOverlayStyle,
): MarkerBounds {
    // The normalized width is scaled to the overlay and padded on both sides, then raised to
    // minBoxSize if smaller; for example, with w = 300dp, d.width = 0.1 and padding = 4dp, the
    // width is 38dp.
    val bw = (w * d.width + style.padding * 2).coerceAtLeast(style.minBoxSize)
    val bh = (h * d.height + style.padding * 2).coerceAtLeast(style.minBoxSize)
    // The center comes from the normalized edges, so padding and the minimum size grow the box
    // evenly around the detection's midpoint; for example, left 0.2 and right 0.4 on 300dp give cx
    // = 90dp.
    val cx = w * (d.left + d.right) / 2
    val cy = h * (d.top + d.bottom) / 2
    // The origin is not clamped, so a box near an edge can start at a negative offset or extend
    // past the overlay.
    return MarkerBounds(cx - bw / 2, cy - bh / 2, bw, bh)
}

@Composable
private fun DetectionMarker(
    d: Detection,
    index: Int,
    w: Dp,
    h: Dp,
    pulseUnresolved: Boolean,
    style: VisionOverlayStyle,
    badge: (@Composable (Detection) -> Unit)?,
) {
    // Presence starts at 0, so every new marker is invisible until the effect below animates it
    // in.
    val presence = remember { Animatable(0f) }
    // Restarts whenever resolved flips, which cancels any pending delay or running animation.
    // A resolved box comes fully in over 450 ms from the current presence and stays, in the
    // resolved outline.
    LaunchedEffect(d.resolved) {
        if (d.resolved) {
            presence.animateTo(1f, tween(450))
        } else {
            // Unresolved markers appear one after another; for example, with a staggerMillis of
            // 80, the third detection (index 2) waits 160 ms.
            delay(index * style.staggerMillis)
            // A damping ratio below 1 lets presence overshoot 1 before settling, which gives the
            // badge's scale a bounce.
            presence.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f))
        }
    }

    // When the target equals the initial value of 1, the transition stays at a constant 1; only
    // unresolved markers with pulsing enabled swing between 1 and 1.1, taking 700 ms each way.
    val scale by rememberInfiniteTransition(label = "pulse").animateFloat(
        initialValue = 1f,
        targetValue = if (pulseUnresolved && !d.resolved) 1.1f else 1f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "scale",
    )

    val bounds = markerBounds(d, w, h, style)

    val shape = RoundedCornerShape(style.corner)
    Box(
        Modifier
            .offset(bounds.x, bounds.y)
            .size(bounds.width, bounds.height)
            .graphicsLayer {
                // Applying presence and scale in the layer changes only how the box is drawn, not
                // its laid-out offset or size.
                alpha = presence.value
                scaleX = scale
                scaleY = scale
            }
            .border(style.strokeWidth, if (d.resolved) style.resolvedOutline else style.outline, shape)
            .background(style.fill, shape)
    )

    if (badge != null) {
        val s = style.badgeSize
        // Above keeps the badge on screen; for example, a box at y = 10dp with a 24dp badge gives
        // -20dp, which is raised to 4dp.
        val (bx, by) = when (style.badgePlacement) {
            // Centered horizontally on the box, just above it.
            BadgePlacement.Above ->
                (bounds.x + bounds.width / 2 - s / 2) to
                    (bounds.y - s - 6.dp).coerceAtLeast(4.dp)
            // Centered vertically, 8dp past the box's right edge.
            BadgePlacement.End ->
                (bounds.x + bounds.width + 8.dp) to
                    (bounds.y + bounds.height / 2 - s / 2)
        }
        Box(
            Modifier
                .offset(bx, by)
                .size(s)
                .graphicsLayer {
                    // The badge grows from zero with presence, combined with the box's pulse,
                    // while it slides down from 40dp above its resting spot.
                    val t = presence.value * scale
                    scaleX = t
                    scaleY = t
                    translationY = (1f - presence.value) * -40f * density
                    alpha = presence.value
                }
                .clip(CircleShape)
                .border(2.dp, style.outline, CircleShape),
        ) { badge(d) }
    }
}
