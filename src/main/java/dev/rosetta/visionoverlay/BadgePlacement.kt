package dev.rosetta.visionoverlay

/** Where each marker's badge is placed relative to its outline. */
public enum class BadgePlacement {
    /** Above the box. */
    Above,

    /** At the end side of the box. */
    End,
}
