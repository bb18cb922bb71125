package app.rosetta.tv.data

/**
 * One day's totals. Growth treats the last seven entries as this week.
 */
data class DayStat(
    val label: String,
    val quests: Int,
    val minutes: Int,
    val selfStarted: Int,   // quests the kid began themselves
)
