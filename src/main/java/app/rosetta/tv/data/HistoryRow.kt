package app.rosetta.tv.data

/** One entry in a kid's history. */
data class HistoryRow(
    val kidId: String,
    val kind: String,
    val title: String,
    val habitId: String,
    val day: String,
    val atMs: Long,
    val minutes: Int,
    val coins: Int,
    val money: Double,
    val right: Int = 0,
    val total: Int = 0,
    val topic: String = "",
    val skills: List<String> = emptyList(),
)
