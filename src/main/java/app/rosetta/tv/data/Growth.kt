/*
 * Compares the latest seven daily stats with the seven before them, week over week.
 */
package app.rosetta.tv.data

data class Growth(
    val days: List<DayStat>,
    val skills: Map<String, Float>,
    val insights: List<String>,
) {
    val thisWeek: List<DayStat> get() = days.takeLast(7)
    val lastWeek: List<DayStat> get() = days.dropLast(7).takeLast(7)
    val questsThisWeek: Int get() = thisWeek.sumOf { it.quests }
    val questsLastWeek: Int get() = lastWeek.sumOf { it.quests }
    /**
     * Skips quest-free days; an empty window averages to NaN, shown as 0.0.
     */
    val avgMinutesThisWeek: Double get() = thisWeek.filter { it.quests > 0 }.map { it.minutes }.average().let { if (it.isNaN()) 0.0 else it }
    val avgMinutesLastWeek: Double get() = lastWeek.filter { it.quests > 0 }.map { it.minutes }.average().let { if (it.isNaN()) 0.0 else it }
    /**
     * Divisor floors at 1, so zero quests gives 0, not NaN.
     */
    val selfStartRate: Float get() = thisWeek.sumOf { it.selfStarted }.toFloat() / questsThisWeek.coerceAtLeast(1)
}
