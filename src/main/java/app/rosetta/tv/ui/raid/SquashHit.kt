/*
 * Plays a springy squash on a hit by shrinking the value to 0.86, then springing back to 1.
 */
package app.rosetta.tv.ui.raid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun squashHit(squash: Animatable<Float, AnimationVector1D>) {
    squash.snapTo(0.86f)
    // The low damping ratio of 0.2 makes the spring overshoot past 1 before it settles.
    squash.animateTo(1f, spring(dampingRatio = 0.2f, stiffness = 1500f))
}
