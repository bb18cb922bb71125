/*
 * Four rarity tiers, each with an uppercase label, an opaque color and a glow that keeps the same
 * RGB at a lower alpha.
 */
package app.rosetta.tv.ui.kit

import androidx.compose.ui.graphics.Color

enum class Rarity(val label: String, val color: Color, val glow: Color) {
    Common("COMMON", Color(0xFFA9B4CC), Color(0x66A9B4CC)),
    Rare("RARE", Color(0xFF6BC6FF), Color(0x996BC6FF)),
    Epic("EPIC", Color(0xFFC77DFF), Color(0x99C77DFF)),
    Legendary("LEGENDARY", Color(0xFFF4C56A), Color(0xCCF4C56A)),
}
