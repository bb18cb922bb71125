package app.rosetta.tv.data

/**
 * The boss of a household raid.
 */
data class Boss(
    val id: String,
    val name: String,
    val tagline: String,
    /** The portrait asset. */
    val asset: String,
    /** The room the fight is set in. */
    val roomName: String,
    val maxHp: Int,
)
