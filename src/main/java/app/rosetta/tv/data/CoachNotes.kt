package app.rosetta.tv.data

/**
 * Coach: a headline with its list of notes.
 */
data class CoachNotes(
    val headline: String,
    val notes: List<String>,
)
