package dev.rosetta.visionoverlay

/**
 * A single vision detection: a normalized bounding box plus an optional short label.
 *
 * The box is stored in **normalized [0, 1] image coordinates** (left/top at 0,0;
 * right/bottom at 1,1).
 *
 * @property id identity of the detection.
 */
public data class Detection(
    val id: String,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    /** Resolved vs. still developing. */
    val resolved: Boolean = false,
    /** Short text for the detection. */
    val label: String = "",
) {
    /**
     * Non-negative for detections built by the factories, which order the corners.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    public companion object {
        /** From a normalized `xyxy` box on a 0–1000 reference space. */
        public fun fromXyxy1000(
            id: String,
            box: List<Number>,
            resolved: Boolean = false,
            label: String = "",
        ): Detection {
            // Checked first so a short list fails here instead of during destructuring.
            require(box.size == 4) { "box must have 4 numbers, got ${box.size}" }
            val (x1, y1, x2, y2) = box.map { it.toFloat() }
            return normalized(id, x1, y1, x2, y2, scale = 1000f, resolved, label)
        }

        /**
         * From a normalized `[ymin, xmin, ymax, xmax]` box on a 0-1000 reference space.
         * Returned [Detection] storage remains normalized `xyxy`.
         */
        public fun fromYxyx1000(
            id: String,
            box: List<Number>,
            resolved: Boolean = false,
            label: String = "",
        ): Detection {
            require(box.size == 4) { "box must have 4 numbers, got ${box.size}" }
            // Destructures in y, x order and passes the values on as x1, y1, x2, y2.
            val (y1, x1, y2, x2) = box.map { it.toFloat() }
            return normalized(id, x1, y1, x2, y2, scale = 1000f, resolved, label)
        }

        /** From an `xyxy` box already in pixels of an image of [imageWidth] × [imageHeight]. */
        public fun fromPixels(
            id: String,
            box: List<Number>,
            imageWidth: Int,
            imageHeight: Int,
            resolved: Boolean = false,
            label: String = "",
        ): Detection {
            require(box.size == 4) { "box must have 4 numbers, got ${box.size}" }
            require(imageWidth > 0 && imageHeight > 0) { "image size must be positive" }
            val (x1, y1, x2, y2) = box.map { it.toFloat() }
            // Coordinates are already divided by the image size, so scale 1 only clamps; x 320 in
            // a 640-wide image becomes 0.5.
            return normalized(
                id, x1 / imageWidth, y1 / imageHeight, x2 / imageWidth, y2 / imageHeight,
                scale = 1f, resolved = resolved, label = label,
            )
        }

        /**
         * Clamps after scaling, so 1200 on the 1000 scale becomes 1 and -50 becomes 0.
         */
        private fun normalizeCoord(scale: Float, v: Float): Float = (v / scale).coerceIn(0f, 1f)

        /**
         * Takes min and max per axis, so swapped corners still give left <= right and top <=
         * bottom; [900, 200, 100, 800] on the 1000 scale yields left 0.1, top 0.2, right 0.9,
         * bottom 0.8.
         */
        private fun normalized(
            id: String,
            x1: Float,
            y1: Float,
            x2: Float,
            y2: Float,
            scale: Float,
            resolved: Boolean,
            label: String,
        ) = Detection(
            id,
            normalizeCoord(scale, minOf(x1, x2)),
            normalizeCoord(scale, minOf(y1, y2)),
            normalizeCoord(scale, maxOf(x1, x2)),
            normalizeCoord(scale, maxOf(y1, y2)),
            resolved, label,
        )
    }
}
