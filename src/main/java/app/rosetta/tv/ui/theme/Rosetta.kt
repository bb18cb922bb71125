package app.rosetta.tv.ui.theme

import androidx.compose.ui.graphics.Color

/** The Rosetta palette. */
object Rosetta {
    val Night = Color(0xFF0A1020)
    val Deep = Color(0xFF0F1830)
    val Panel = Color(0xFF131E3A)    // raised surfaces
    /**
     * Same RGB as Cream at alpha 0x33, about 20% opacity.
     */
    val Line = Color(0x33F6EAD7)      // soft border
    val Gold = Color(0xFFF4C56A)
    val Ember = Color(0xFFFF9A4D)
    val Cream = Color(0xFFF6EAD7)
    val Mist = Color(0xFFA9B4CC)
    val Moss = Color(0xFF9BE37A)
    val Waypoint = Color(0xFFFFD27A)
    val Lime = Color(0xFFC6F432)
    val Sky = Color(0xFF6BC6FF)
    val Violet = Color(0xFFC77DFF)
    val Rose = Color(0xFFFF6FA3)

    val KidSeries = listOf(Color(0xFF749A10), Color(0xFF3D97D1), Color(0xFFE0477F), Color(0xFFA257DD))

    val Paper = Color(0xFFF7EEDC)
    val Ink = Color(0xFF1B2440)
}
