/*
 * Speaks through the activity's keeper only when the Stone screen has a carved glyph, picking the
 * completion line or an earned count.
 */
package app.rosetta.tv

import androidx.compose.runtime.State

import app.rosetta.tv.data.Household

/** Announce a new Family-Goal star (and the full clear). */
internal fun announceStone(
    activity: MainActivity,
    household: State<Household>,
    s: Screen.Stone,
) {
    if (s.carvedGlyphId != null) {
        // With 3 glyphs earned of 7, this says "3 of 7".
        activity.keeper.speak(
            if (household.value.stoneComplete) "That's every star. The Family Goal is done. Movie night is yours!"
            else "A new star for the Family Goal. ${household.value.glyphsEarned} of ${household.value.glyphs.size}."
        )
    }
}
