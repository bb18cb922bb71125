package app.rosetta.tv

import app.rosetta.tv.data.RosettaRepository

/** Submits a member's answer to a quiz question. */
internal class AnswerQuizHandler(private val repository: RosettaRepository) : (String, String, Int) -> Unit {
    /**
     * Arguments pass through unchecked, so any range rule for optionIndex is the repository's.
     */
    override fun invoke(memberId: String, qid: String, optionIndex: Int) =
        repository.answerQuiz(qid, memberId, optionIndex)
}
