/*
 * Records one hit for a kid: the thing hit, the damage dealt, whether it was a crit, and when.
 */
package app.rosetta.tv.data

data class Hit(
    val kidId: String,
    val thing: String,
    val damage: Int,
    val crit: Boolean,
    val atMs: Long,
)
