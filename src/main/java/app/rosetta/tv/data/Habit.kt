/*
 * Holds one habit for the listed kids, with its coin and money rewards and streak counts, which
 * default to an empty map.
 */
package app.rosetta.tv.data

data class Habit(
    val id: String,
    val title: String,
    val icon: String,
    val kidIds: List<String>,
    val proof: String,
    val coins: Int,
    val money: Double,
    val streaks: Map<String, Int> = emptyMap(),
)
