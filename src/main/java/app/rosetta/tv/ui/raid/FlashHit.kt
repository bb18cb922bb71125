/*
 * Plays a short hit flash by jumping the animated value up, then fading it back to zero.
 */
package app.rosetta.tv.ui.raid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import app.rosetta.tv.data.Hit

internal suspend fun flashHit(flash: Animatable<Float, AnimationVector1D>, hit: Hit) {
    // Crits start brighter (0.6 vs 0.35); both then fade to 0 over 450 ms.
    flash.snapTo(if (hit.crit) 0.6f else 0.35f)
    flash.animateTo(0f, tween(450))
}
