/*
 * Draws the family goal board: a stone image with a 3×3 grid of star slots laid over its carved
 * face, a text column at the top left, and one button at the bottom left. StoneScreen works out
 * the grid's size and position from the screen size and hands each of the first nine glyphs to
 * GlyphSlot, which animates the glyph whose id matches carvedGlyphId. GlyphLegend counts glyphs
 * per kid. Once household.stoneComplete is true, the back button goes away and an unlock button
 * fades in after a delay in the same place, taking its focus through the shared FocusRequester.
 */
package app.rosetta.tv.ui.stone

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.Glyph
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.HouseholdSeed
import app.rosetta.tv.data.NormRect
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.common.Eyebrow
import app.rosetta.tv.ui.kit.ButtonTone
import app.rosetta.tv.ui.kit.Model3D
import app.rosetta.tv.ui.kit.RosettaButton
import app.rosetta.tv.ui.kit.Sfx
import app.rosetta.tv.ui.theme.Rosetta
import kotlinx.coroutines.delay

// How far the stone image is shifted right; the star grid follows the same shift.
private const val STONE_SHIFT_DP = 150f

/**
 * Position of the stone's carved face on the image, as fractions (left, top, right, bottom).
 * The 3×3 star grid is laid over it.
 */
private val StoneFace = NormRect(0.378f, 0.163f, 0.625f, 0.844f)

/**
 * carvedGlyphId names a glyph to show as newly carved; null shows the board with no carve
 * animation.
 */
@Composable
fun StoneScreen(
    household: Household,
    carvedGlyphId: String?,
    onMovieNight: () -> Unit,
    onBack: () -> Unit,
) {
    // Null when carvedGlyphId is null or matches no glyph; it picks the longer unlock delay, the
    // caption line and the faster star spin.
    val recentGlyph = carvedGlyphId?.let { id -> household.glyphs.find { it.id == id } }
    // Never reset to false here, so once shown the unlock button stays for this composition.
    var showUnlock by remember { mutableStateOf(false) }

    // Reveal the unlock button after a short pause once the stone is complete.
    LaunchedEffect(household.stoneComplete, carvedGlyphId) {
        if (household.stoneComplete) {
            // Keyed on stoneComplete and carvedGlyphId, so a change restarts the wait. 3.2 s
            // outlasts GlyphSlot's 700 ms pause plus 1400 ms carve (2.1 s), so the button arrives
            // after the new star settles.
            delay(if (recentGlyph != null) 3_200L else 600L)
            showUnlock = true
        }
    }
    val buttonFocus = remember { FocusRequester() }
    // While the stone is complete but showUnlock is still false, no visible button holds
    // buttonFocus, so the request can fail; runCatching keeps that failure from ending the effect.
    LaunchedEffect(showUnlock) { runCatching { buttonFocus.requestFocus() } }

    BoxWithConstraints(Modifier.fillMaxSize().background(Rosetta.night)) {
        val sw = maxWidth
        val sh = maxHeight

        // The stone, full-bleed, shifted right.
        AssetImage(
            path = HouseholdSeed.STONE_ART,
            modifier = Modifier.offset(x = STONE_SHIFT_DP.dp).fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )

        // Carved star grid, laid over the board-game face.
        val cols = 3
        // Example on a 960×540 dp screen: faceW = 0.247×960 = 237.12, faceH = 0.681×540 = 367.74,
        // cell = min(79.04, 122.58) = 79.04, left = 362.88 + 150 + 0 = 512.88, top = 88.02 +
        // (367.74 − 237.12)/2 = 153.33.
        val faceW = (StoneFace.r - StoneFace.l) * sw
        val faceH = (StoneFace.b - StoneFace.t) * sh
        // Taking the smaller side keeps the grid square and inside the face; the spare space on
        // the other axis is split evenly by the centring below.
        val cell = minOf(faceW / cols, faceH / 3f)
        val gridW = cell * cols
        val gridH = cell * 3
        // Adds the same shift as the image so the grid stays on the face; top needs none because
        // the image moves only sideways.
        val left = StoneFace.l * sw + STONE_SHIFT_DP.dp + (faceW - gridW) / 2
        val top = StoneFace.t * sh + (faceH - gridH) / 2

        // Glyphs past the ninth get no slot. Slot i sits at column i % 3 and row i / 3, so i = 5
        // lands in column 2, row 1. With fewer than nine glyphs, the remaining cells stay empty.
        household.glyphs.take(9).forEachIndexed { i, g ->
            GlyphSlot(
                glyph = g,
                isNew = g.id == carvedGlyphId,
                colorIndex = i,
                household = household,
                modifier = Modifier
                    .offset(x = left + cell * (i % cols), y = top + cell * (i / cols))
                    .size(cell)
                    .padding(6.dp),
            )
        }

        // Dark rail so the HUD reads cleanly over the sky and the stone's edge.
        Box(
            Modifier.fillMaxHeight().width(440.dp).background(
                Brush.horizontalGradient(
                    0f to Rosetta.night,
                    0.36f to Rosetta.night.copy(alpha = 0.92f),
                    1f to Rosetta.night.copy(alpha = 0f),
                ),
            ),
        )

        // HUD, top-left, over the dark rail.
        Column(Modifier.padding(start = 48.dp, top = 40.dp).width(300.dp)) {
            Eyebrow("THE FAMILY GOAL")
            Text(
                "${household.glyphsEarned} of ${household.glyphs.size} stars",
                color = Rosetta.cream,
                style = MaterialTheme.typography.displaySmall,
                modifier = Modifier.padding(top = 6.dp),
            )
            recentGlyph?.let { g ->
                val who = household.kids.find { it.id == g.earnedBy }?.name ?: "Someone"
                Text(
                    "$who earned a star for “${g.name}”.",
                    color = Rosetta.gold,
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.padding(top = 14.dp),
                )
            }
            Text(
                "Every task anyone in the family finishes adds a star. Fill all ${household.glyphs.size} and Movie Night is unlocked for everyone.",
                color = Rosetta.mist,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 14.dp),
            )
            Spacer(Modifier.height(18.dp))
            GlyphLegend(household)
            // A 3D star under the legend, spun faster when a star was just carved.
            Model3D(
                asset = "models/star.glb",
                spinDegPerSec = if (recentGlyph != null) 140f else 45f,
                modifier = Modifier.padding(top = 12.dp).size(190.dp),
            )
        }

        // Unlock button, bottom-left.
        AnimatedVisibility(
            visible = showUnlock,
            enter = fadeIn(tween(700)) + slideInVertically(tween(700)) { it / 3 },
            modifier = Modifier.align(Alignment.BottomStart).padding(start = 48.dp, bottom = 40.dp),
        ) {
            // Focus comes from buttonFocus, which the effect above requests each time showUnlock
            // changes.
            RosettaButton(
                label = "Movie Night is unlocked",
                emoji = "🍿",
                sub = "All ${household.glyphs.size} stars are in",
                tone = ButtonTone.Gold,
                focused = true,
                modifier = Modifier.focusRequester(buttonFocus),
                onClick = onMovieNight,
            )
        }

        // Shares the unlock button's spot and FocusRequester, so while the stone is incomplete
        // this button takes the focus request.
        if (!household.stoneComplete) {
            RosettaButton(
                label = "Back to the house",
                emoji = "🏠",
                tone = ButtonTone.Glass,
                modifier = Modifier.align(Alignment.BottomStart).padding(start = 48.dp, bottom = 40.dp)
                    .focusRequester(buttonFocus),
                onClick = onBack,
            )
        }
    }
}

/** One star in the grid — an outlined empty recess until its glyph is earned and carved. */
@Composable
private fun GlyphSlot(
    glyph: Glyph,
    isNew: Boolean,
    colorIndex: Int,
    household: Household,
    modifier: Modifier,
) {
    // A new glyph starts at 0 and animates to 1; any other glyph starts fully drawn at 1. Keying
    // on id and isNew gives a slot a fresh value when either changes.
    val carve = remember(glyph.id, isNew) { Animatable(if (isNew) 0f else 1f) }
    LaunchedEffect(glyph.id, isNew) {
        if (isNew) {
            // Waits before the sound and carve start, so they follow the screen's appearance
            // rather than coinciding with it.
            delay(700)
            Sfx.play(Sfx.Carve)
            carve.animateTo(1f, tween(1400, easing = FastOutSlowInEasing))
        }
    }

    // Runs in every slot, but glow is only read where the glyph is earned and new.
    val pulse = rememberInfiniteTransition(label = "g")
    val glow by pulse.animateFloat(
        initialValue = 0.55f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Reverse),
        label = "glow",
    )

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, if (glyph.earned) Rosetta.gold.copy(alpha = if (isNew) glow else 0.5f) else Rosetta.line, RoundedCornerShape(14.dp))
            .background(Rosetta.night.copy(alpha = 0.45f)),
        contentAlignment = Alignment.Center,
    ) {
        // Bloom alpha is 0.28 × glow (0.154 to 0.28) for a new star and 0.28 × 0.7 = 0.196
        // otherwise. A glyph that is new but not earned draws the empty outline and no animation.
        if (glyph.earned) {
            // Gold bloom behind an earned star.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.radialGradient(listOf(Rosetta.gold.copy(alpha = 0.28f * (if (isNew) glow else 0.7f)), Rosetta.gold.copy(alpha = 0f))),
                ),
            )
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "★",
                    color = Rosetta.gold,
                    fontSize = 54.sp,
                    modifier = Modifier.graphicsLayer {
                        // Scale from 1.8× to 1× while fading up.
                        alpha = carve.value
                        // carve 0 gives 1.8×, 0.5 gives 1.4×, 1 gives 1×, while alpha rises with
                        // carve.
                        val s = if (isNew) 1.8f - 0.8f * carve.value else 1f
                        scaleX = s; scaleY = s
                    },
                )
                // An unmatched earnedBy shows an empty label here rather than "Someone".
                val who = household.kids.find { it.id == glyph.earnedBy }?.name ?: ""
                Text(who, color = Rosetta.cream, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        } else {
            Text("☆", color = Color.White.copy(alpha = 0.16f), fontSize = 44.sp)
        }
    }
}

/**
 * Lists one row per kid with the count of every glyph whose earnedBy is that kid's id, including
 * glyphs beyond the nine drawn; glyphs whose earnedBy matches no kid appear in no row.
 */
@Composable
private fun GlyphLegend(household: Household) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        household.kids.forEach { kid ->
            val mine = household.glyphs.filter { it.earnedBy == kid.id }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(kid.name, color = Rosetta.cream, style = MaterialTheme.typography.titleMedium, modifier = Modifier.width(90.dp))
                // Singular only for exactly one; zero reads "0 stars".
                Text(if (mine.size == 1) "1 star" else "${mine.size} stars", color = Rosetta.mist, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
