package app.rosetta.tv

import app.rosetta.tv.data.QuestReward

/** The screens of the wall. */
sealed interface Screen {
    /** The lobby — the rooms. */
    data object Home : Screen

    /** The squad: the Lost Things rescued so far, with their rarity. */
    data object Codex : Screen

    /** Raid Mode — the whole household against one boss. */
    data object Raid : Screen

    /** The shop — outfits and house decor, bought with coins. */
    data object Shop : Screen

    /** The Carving Stone. [carvedGlyphId] null = opened with no new carving (from Home). */
    data class Stone(val carvedGlyphId: String? = null) : Screen

    /** Movie Night — the play-sovereignty ceremony. */
    data object MovieNight : Screen

    /** Quiz night. */
    data object Quiz : Screen

    /** The visible wait while the quiz is loading. */
    data object QuizLoading : Screen

    /** A reward-earning quest. */
    data class Quest(val id: String) : Screen

    /** QuestComplete — the payoff of the quest the kid just finished. */
    data class Reward(val reward: QuestReward) : Screen

    /** The Intro. */
    data object Intro : Screen

    /** The Passport. */
    data object Passport : Screen

    /**
     * The Growth Chamber. [kidId] null = the family view; a kid id = one
     * mind in depth.
     */
    data class Growth(val kidId: String? = null) : Screen

    /** The parental gate. */
    data object Parents : Screen
}
