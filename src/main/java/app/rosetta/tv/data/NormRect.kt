package app.rosetta.tv.data

/**
 * A rectangle in fractions of a picture (0–1), not pixels: left, top, right, bottom.
 */
data class NormRect(val l: Float, val t: Float, val r: Float, val b: Float) {
    /** Horizontal centre. */
    val cx: Float get() = (l + r) / 2
    /** Vertical centre. */
    val cy: Float get() = (t + b) / 2
}
