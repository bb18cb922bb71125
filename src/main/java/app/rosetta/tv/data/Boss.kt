package app.rosetta.tv.data

/**
 * One bound guardian — the Relic Quiz's boss.
 */
data class Boss(
    val id: String,
    val name: String,
    val tagline: String,
    /** The portrait asset. */
    val asset: String,
    /** The language room the fight is set in. */
    val roomName: String,
    val maxHp: Int,
)
