package app.rosetta.tv.ui.theme

import androidx.compose.ui.graphics.Color

/** The Rosetta palette. */
object Rosetta {
    val night = Color(0xFF0A1020)
    val deep = Color(0xFF0F1830)
    val panel = Color(0xFF131E3A)    // raised surfaces
    /**
     * Same RGB as cream at alpha 0x33, about 20% opacity.
     */
    val line = Color(0x33F6EAD7)      // soft border
    val gold = Color(0xFFF4C56A)
    val ember = Color(0xFFFF9A4D)
    val cream = Color(0xFFF6EAD7)
    val mist = Color(0xFFA9B4CC)
    val moss = Color(0xFF9BE37A)
    val waypoint = Color(0xFFFFD27A)
    val lime = Color(0xFFC6F432)
    val sky = Color(0xFF6BC6FF)
    val violet = Color(0xFFC77DFF)
    val rose = Color(0xFFFF6FA3)

    val kidSeries = listOf(Color(0xFF749A10), Color(0xFF3D97D1), Color(0xFFE0477F), Color(0xFFA257DD))

    val paper = Color(0xFFF7EEDC)
    val ink = Color(0xFF1B2440)
}
