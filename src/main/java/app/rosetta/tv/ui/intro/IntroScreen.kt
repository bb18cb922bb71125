/*
 * Plays a one-time title card. A single Animatable alpha sets the opacity of the whole column
 * through a graphics layer. A launched effect runs the fade-in, hold and fade-out in order and
 * then hands control back through onDone.
 */
package app.rosetta.tv.ui.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.ui.theme.Rosetta
import kotlinx.coroutines.delay

/**
 * The title sequence: the name and the promise fade in, hold, and fade out; then [onDone].
 */
@Composable
fun IntroScreen(onDone: () -> Unit) {
    val alpha = remember { Animatable(0f) }
    // Keyed on Unit, so the sequence starts once when the screen enters composition and is
    // cancelled if the screen leaves. onDone runs only after both fades and the hold finish: 1200
    // + 1600 + 700 ms, about 3.5 s.
    LaunchedEffect(Unit) {
        alpha.animateTo(1f, tween(1200))
        delay(1600)
        alpha.animateTo(0f, tween(700))
        onDone()
    }
    // The alpha is read inside graphicsLayer, so each animation frame updates the layer without
    // recomposing the two texts.
    Column(
        Modifier.fillMaxSize().background(Rosetta.night).graphicsLayer { this.alpha = alpha.value },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("ROSETTA", style = MaterialTheme.typography.displayMedium, color = Rosetta.gold, letterSpacing = 12.sp)
        Text("Every task at home adds a star", style = MaterialTheme.typography.titleMedium, color = Rosetta.cream)
    }
}
