package dev.rosetta.visionoverlay

import androidx.compose.ui.unit.Dp

/** Compose-local marker layout fact. */
public data class MarkerBounds internal constructor(
    public val x: Dp,
    public val y: Dp,
    public val width: Dp,
    public val height: Dp,
)
