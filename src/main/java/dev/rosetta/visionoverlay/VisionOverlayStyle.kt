package dev.rosetta.visionoverlay

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Look of the overlay: outline and fill colors, stroke width, corner radius, inset
 * padding, badge size, and the progressive-reveal stagger.
 *
 * @property outline the developing outline color.
 * @property fill the developing fill color.
 * @property resolvedOutline the outline used once a box has resolved.
 * @property strokeWidth outline stroke thickness.
 * @property corner marker box corner radius.
 * @property padding padding of each marker box.
 * @property badgeSize size of the badge.
 * @property staggerMillis per-box reveal delay.
 * @property minBoxSize minimum displayed marker side.
 * @property badgePlacement where each marker's badge is placed (see [BadgePlacement]).
 */
public data class VisionOverlayStyle(
    val outline: Color = Color(0xFFF4C56A),
    val fill: Color = Color(0x14F4C56A),
    val resolvedOutline: Color = Color(0xFF9BE37A),
    val strokeWidth: Dp = 2.dp,
    val corner: Dp = 12.dp,
    val padding: Dp = 4.dp,
    val badgeSize: Dp = 54.dp,
    val staggerMillis: Long = 220L,
    val minBoxSize: Dp = 18.dp,
    val badgePlacement: BadgePlacement = BadgePlacement.Above,
)
