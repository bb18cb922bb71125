/*
 * Maps each ButtonTone to a Skin, a fixed set of colors for a button's face gradient, lip, rim,
 * label text and glow.
 */
package app.rosetta.tv.ui.kit

import androidx.compose.ui.graphics.Color

internal class Skin(
    val face: List<Color>,
    val lip: Color,
    val rim: Color,
    val text: Color,
    val glow: Color,
)

/** How a [RosettaButton] of this tone is painted: a lit face over a darker lip. */
internal fun ButtonTone.skin(): Skin = when (this) {
    ButtonTone.Gold -> Skin(listOf(Color(0xFFFFE3A0), Color(0xFFF4C56A)), Color(0xFFA97A2C), Color(0xFFFFF1CC), Color(0xFF0A1020), Color(0xCCF4C56A))
    ButtonTone.Lime -> Skin(listOf(Color(0xFFE4FF8A), Color(0xFFC6F432)), Color(0xFF7C9A14), Color(0xFFF3FFC8), Color(0xFF0A1020), Color(0xCCC6F432))
    ButtonTone.Ember -> Skin(listOf(Color(0xFFFFC48F), Color(0xFFFF9A4D)), Color(0xFFB0581E), Color(0xFFFFE2CC), Color(0xFF0A1020), Color(0xCCFF9A4D))
    /**
     * Glass has translucent face and rim colors, and it is the only tone whose text color differs
     * from the one the other three share.
     */
    ButtonTone.Glass -> Skin(listOf(Color(0x33F6EAD7), Color(0x14F6EAD7)), Color(0x66000000), Color(0x33F6EAD7), Color(0xFFF6EAD7), Color(0x99F6EAD7))
}
