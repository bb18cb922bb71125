package app.rosetta.tv.data

data class CodexEntry(
    val character: String,
    val name: String,
    val lore: String,
    val rescues: Int,
    val firstBy: String?,
) {
    /**
     * Thresholds: 12+ Legendary, 6–11 Epic, 3–5 Rare, 0–2 Common.
     */
    val rarity: Rarity get() = when {
        rescues >= 12 -> Rarity.Legendary
        rescues >= 6  -> Rarity.Epic
        rescues >= 3  -> Rarity.Rare
        else          -> Rarity.Common
    }
    // Rescue count needed for the next rarity; Legendary is already the top.
    val nextAt: Int get() = when (rarity) {
        Rarity.Common -> 3
        Rarity.Rare -> 6
        Rarity.Epic -> 12
        // At the top tier the target equals the current count, so progress reads as full.
        Rarity.Legendary -> rescues
    }
    val discovered: Boolean get() = rescues > 0
}
