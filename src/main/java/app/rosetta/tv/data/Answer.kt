package app.rosetta.tv.data

/**
 * Two answers are equal only when choice and correct both match.
 */
data class Answer(
    /** Index into the question's choices. */
    val choice: Int,
    val correct: Boolean,
)
