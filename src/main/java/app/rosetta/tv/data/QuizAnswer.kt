package app.rosetta.tv.data

/** The mark against one question, which way it fell. */
data class QuizAnswer(val questionId: String, val kidId: String, val choice: Int, val correct: Boolean)
