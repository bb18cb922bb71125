package app.rosetta.tv.data

/** One marked question on a homework sheet. */
data class HomeworkItem(
    val id: String,
    val n: Int,
    val question: String,
    /** kid's written answer. */
    val kidAnswer: String,
    val correct: Boolean,
    val box: NormRect,
    val skill: String,
    val hint: String,
    val checkedBy: String,  // checker that marked the item, e.g. "math"
)
