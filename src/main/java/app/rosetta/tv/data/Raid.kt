package app.rosetta.tv.data

/** The raid on its field: the boss, the hits it took and when it ends. */
data class Raid(
    val boss: Boss,
    val hits: List<Hit> = emptyList(),
    val endsAt: String = "Sun 7 PM",
) {
    /** What the field took so far. */
    val dealt: Int get() = hits.sumOf { it.damage }

    /** What is left in the boss. */
    val hp: Int get() = (boss.maxHp - dealt).coerceAtLeast(0)

    /** Whether the whole class beat it. */
    val defeated: Boolean get() = hp == 0

    /**
     * The trail of latest hits that landed close together: counting back from
     * the last hit, the chain breaks at a gap of 20 seconds or more.
     */
    val combo: Int get() {
        var streak = 0
        // Hits at 0, 30 and 40 seconds give 2, because 30 to 40 links and 0 to 30 breaks.
        for (i in hits.indices.reversed()) {
            // The last hit has no later one to measure against, so it always counts; an empty list
            // gives 0.
            if (i != hits.lastIndex && hits[i + 1].atMs - hits[i].atMs >= 20_000L) break
            streak++
        }
        return streak
    }

    /** What one kid brought down. */
    fun dealtBy(kidId: String): Int = hits.filter { it.kidId == kidId }.sumOf { it.damage }
}
