package app.rosetta.tv.data

/** One question. answer is the index of the correct choice. */
data class Question(
    val id: String,
    val prompt: String,
    val choices: List<String>,
    val answer: Int,
    val why: String,            // the reason the answer is the answer
    val skill: String,
    val forKid: String = "",
    val reason: String = "",    // why it is in this quiz
)
