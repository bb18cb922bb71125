package app.rosetta.tv.data

/**
 * Equality compares every field, so two rooms with one id but different rects differ.
 */
data class Room(
    val id: String,
    val name: String,
    val rect: NormRect,
    /** Null when the room has no owner. */
    val ownerId: String? = null,
)
