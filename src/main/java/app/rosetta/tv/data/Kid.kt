package app.rosetta.tv.data

data class Kid(
    val id: String,
    val name: String,
    val age: Int,
    /** avatar key — HouseholdSeed.avatar(kid.avatar) gives the asset path. */
    val avatar: String,
    val level: Int = 1,
    val xp: Int = 0,
    val coins: Int = 0,
    val streak: Int = 0,
    val owned: Set<String> = emptySet(),
    val equipped: String? = null,
    /** the kid's school grade. */
    val grade: String = "",
    /** pocket money. */
    val money: Double = 0.0,
) {
    /** XP required to reach the next level. */
    val xpForNext: Int get() = 100 + (level - 1) * 50
    /**
     * The value is clamped to 0..1. Level 3 needs 100 + 2*50 = 200, so 50 xp gives 0.25.
     */
    val levelProgress: Float get() = (xp.toFloat() / xpForNext).coerceIn(0f, 1f)
    /**
     * The highest threshold is checked first, so level 7 gets Super Star.
     */
    val title: String get() = when {
        level >= 10 -> "Rosetta Legend"
        level >= 6 -> "Super Star"
        level >= 3 -> "Rising Star"
        else -> "Starter"
    }
}
