package app.rosetta.tv.ui.kit

import androidx.compose.ui.graphics.Color

/**
 * Face takes a list of colors, while each other part takes a single color.
 */
private class Skin(
    val face: List<Color>,
    val lip: Color,
    val rim: Color,
    val text: Color,
    val glow: Color,
)
