/*
 * A collectible glyph; it counts as earned once earnedBy is set.
 */
package app.rosetta.tv.data

data class Glyph(
    val id: String,
    val name: String,
    val asset: String,
    val earnedBy: String? = null,
) { val earned: Boolean get() = earnedBy != null }
