package app.rosetta.tv.data

/**
 * What confirming a mission made happen, handed back so the reveal can be
 * built. [glyph] and [stamp] may be null.
 */
data class QuestReward(
    val questId: String,
    val kidId: String,
    val xp: Int,
    val coins: Int,
    val leveledUp: Boolean,
    val newLevel: Int,
    val glyph: Glyph?,
    val stamp: Stamp?,
    val codexUpgrades: List<CodexEntry>,
    /** Money the mission paid; defaults to 0.0. */
    val money: Double = 0.0,
    /** The streak to show with the reward; defaults to 0. */
    val streak: Int = 0,
)
