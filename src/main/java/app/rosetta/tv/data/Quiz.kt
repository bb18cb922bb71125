package app.rosetta.tv.data

/** A page of questions for the kid, with the answers given so far. */
data class Quiz(
    val id: String,
    val title: String,
    val questions: List<Question>,
    val answers: List<QuizAnswer> = emptyList(),
) {
    /** How many the kid has got right. */
    val lit: Int get() = answers.count { it.correct }

    /** How many there are in all. */
    val goal: Int get() = questions.size

    /** Whether every question has been answered. */
    val done: Boolean get() = answers.size >= questions.size

    /** The earliest question not yet answered, or null when none is left. */
    val current: Question? get() = questions.firstOrNull { q -> answers.none { it.questionId == q.id } }
}
