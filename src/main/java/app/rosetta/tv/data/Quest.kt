package app.rosetta.tv.data

/**
 * A new quest starts Ready, worth 60 XP and 25 coins, proven by photo.
 */
data class Quest(
    val id: String,
    val kidId: String,
    val roomId: String,
    val title: String,
    val glyphId: String,
    val stage: QuestStage = QuestStage.Ready,
    val beforePhoto: String? = null,
    val afterPhoto: String? = null,
    val things: List<LostThing> = emptyList(),
    val keeperLine: String = "",
    val keeperAudio: String? = null,
    val confidence: Float = 1f,
    val xpReward: Int = 60,
    val coinReward: Int = 25,
    val log: List<AgentEvent> = emptyList(),
    val needsParent: Boolean = false,
    // what kind of mission this is: tidy, study or habit
    val kind: QuestKind = QuestKind.Tidy,
    // the school work for a study mission
    val homework: Homework? = null,
    // the practice questions, and the kid's answers to them keyed by id
    val practice: List<Question> = emptyList(),
    val answers: Map<String, Answer> = emptyMap(),
    // the mission's identity:
    //   icon  — shown for this specific mission
    //   proof — how the mission is proven done; "photo" by default
    val icon: String = "",
    val proof: String = "photo",
    val mustDo: Boolean = false,
    // what the agent saw in the 'before' photo
    val whatISee: String = "",
    // an in-mission check-in: the question text and its kind
    val checkin: String = "",
    val checkinKind: String = "",
    val reward: QuestReward? = null,
) {
    val isStudy get() = kind == QuestKind.Study
    val isHabit get() = kind == QuestKind.Habit
    /**
     * Counts only answered questions, so unanswered practice adds nothing.
     */
    val practiceRight get() = answers.values.count { it.correct }
    val found get() = things.size
    val home get() = things.count { it.returned }
    /**
     * Only returned things add stars, so found but unreturned things earn 0.
     */
    val starsEarned get() = things.filter { it.returned }.sumOf { it.stars }
    /**
     * True only while Scanning or Verifying; every other stage is idle.
     */
    val working get() = stage == QuestStage.Scanning || stage == QuestStage.Verifying
}
