/*
 * Draws recently sent household emotes as bubbles that rise from the bottom-right corner and fade
 * out. EmoteLayer filters emotes by age and passes each remaining one, keyed by its id, to
 * FloatingEmote along with the layer's height. FloatingEmote runs its own animation and derives
 * the bubble's lane, sway, lift, fade and pop-in scale from that single progress value.
 */
package app.rosetta.tv.ui.raid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlin.math.sin

import app.rosetta.tv.data.Emote
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.HouseholdSeed
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.theme.Rosetta

@Composable
fun EmoteLayer(household: Household, modifier: Modifier = Modifier) {
    // The time is read only when this composes, so an emote older than 4 seconds stays in the list
    // until something recomposes the layer.
    val now = System.currentTimeMillis()
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Only emotes sent within the last 4 seconds are shown.
        val recent = household.emotes.filter { now - it.atMs < 4_000 }
        // Keying by id ties each bubble's Animatable to its emote, so a new arrival does not
        // restart the animations of the others.
        for (emote in recent) key(emote.id) { FloatingEmote(emote, household, maxHeight) }
    }
}

@Composable
private fun FloatingEmote(emote: Emote, household: Household, height: Dp) {
    val progress = remember { Animatable(0f) }
    // This runs once per keyed bubble, and 3,200 ms is within the 4-second filter window, so the
    // fade can finish before the emote is dropped.
    LaunchedEffect(Unit) { progress.animateTo(1f, tween(3_200, easing = LinearEasing)) }
    // For a non-negative id this gives a lane from 0 to 3; for example, id 7 gives lane 3 and an
    // end padding of 40 + 3 × 70 = 250 dp.
    val lane = (emote.id % 4).toInt()
    val t = progress.value
    val kid = household.kids.firstOrNull { it.id == emote.kidId }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomEnd) {
        // The sway is sin(t × 9 + lane) × 18 dp, with the lane shifting its phase, and the lift
        // reaches 70% of the height when t reaches 1.
        Row(
            Modifier.padding(end = (40 + lane * 70).dp, bottom = 40.dp).offset(
                x = (sin((t * 9f + lane).toDouble()).toFloat() * 18).dp,
                y = -(height * 0.7f * t),
            ).graphicsLayer {
                // The bubble fades over the last quarter of the animation: t = 0.875 gives alpha
                // 0.5.
                alpha = if (t > 0.75f) (1f - t) * 4f else 1f
                // The bubble pops in over the first 10% of the animation: t = 0.05 gives half
                // size.
                scaleX = if (t < 0.1f) 10f * t else 1f
                scaleY = if (t < 0.1f) 10f * t else 1f
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(emote.emoji, fontSize = 52.sp)
            // If no kid matches kidId, only the emoji is shown.
            if (kid != null) {
                AssetImage(
                    HouseholdSeed.avatar(kid.avatar),
                    Modifier.size(30.dp).clip(CircleShape).border(2.dp, Color.White, CircleShape),
                )
                Text(
                    kid.name,
                    color = Rosetta.night,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.padding(start = 4.dp).clip(RoundedCornerShape(50)).background(Rosetta.cream).padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
    }
}
