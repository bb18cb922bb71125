package app.rosetta.tv.data

/**
 * Equality covers every field, so the same id with different text is unequal.
 */
data class FamilyMessage(
    val id: String,
    val from: String,
    val text: String,
    val atMs: Long,
    /** Optional audio attachment; null for a text-only message. */
    val audio: String? = null,
)
