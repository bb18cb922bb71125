package app.rosetta.tv.data

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** Household state, rewards and the actions the UI can trigger. */
interface RosettaRepository {
    /**
     * A StateFlow always holds a value, so new collectors get the current household at once.
     */
    val household: StateFlow<Household>
    /**
     * A SharedFlow need not hold a current value, so late collectors miss rewards not replayed.
     */
    val rewards: SharedFlow<QuestReward>

    // quests
    fun openQuest(questId: String)
    fun closeQuest(questId: String)
    fun answerPractice(questId: String, questionId: String, choice: Int)

    // shop
    fun buy(kidId: String, itemId: String): Boolean
    fun equip(kidId: String, itemId: String?)
    fun emote(kidId: String, emoji: String)

    // family goal: Movie Night was watched
    fun noteMovieWatched()

    // TV-time
    fun requestTvTime()
    fun useTvTime(minutes: Int)

    // family quiz
    fun startQuiz()
    fun answerQuiz(questionId: String, kidId: String, choice: Int)

    // phone raid
    fun startRaid()
    fun applyArenaHits(hits: List<Hit>)

    // DEV ONLY — fake an incoming raid hit
    fun devRaidHit()

    // DEV ONLY: simulate a phone upload for a quest
    fun devPhoneUpload(questId: String)
}
