package app.rosetta.tv.data

/** A checked piece of homework and its items. */
data class Homework(
    val subject: String,
    val topic: String,
    val items: List<HomeworkItem>,
    val confidence: Float,
) {
    /**
     * Recounted on every read, not stored; an empty items list gives 0.
     */
    val right get() = items.count { it.correct }
    // Distinct skills of the items that were answered wrong.
    val needsWork get() = items.filter { !it.correct }.map { it.skill }.distinct()
}
