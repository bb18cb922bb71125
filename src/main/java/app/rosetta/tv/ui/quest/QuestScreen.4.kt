package app.rosetta.tv.ui.quest

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.ui.theme.Rosetta

// Dims the photo and moves a glowing scan line up and down across it.
@Composable private fun ScanSweep() {
    // Runs 0 to 1 linearly over 1400 ms, then reverses, so one full down-and-up sweep takes 2800
    // ms.
    val t = rememberInfiniteTransition("sw").animateFloat(0f,1f,infiniteRepeatable(androidx.compose.animation.core.tween(1400, easing = androidx.compose.animation.core.LinearEasing), RepeatMode.Reverse),"y")
    Box(Modifier.fillMaxSize().background(Rosetta.night.copy(alpha=0.3f)))
    // Shifted up 50dp so the 100dp glow band is centered on the scan line; at t = 0.5 both sit at
    // PhotoH / 2.
    Box(Modifier
        .offset(y = (PhotoH * t.value).dp - 50.dp).fillMaxWidth().height(100.dp)
        .background(Brush.verticalGradient(listOf(Color.Transparent, Rosetta.sky.copy(alpha=0.35f), Color.Transparent))))
    Box(Modifier.offset(y = (PhotoH * t.value).dp).fillMaxWidth().height(2.dp).background(Rosetta.sky))
}

// Pulsing gold glow with a centered completion label.
@Composable private fun BoxScope.DoneBurst() {
    val t = rememberInfiniteTransition("db").animateFloat(0.4f,0.8f,infiniteRepeatable(androidx.compose.animation.core.tween(1200), RepeatMode.Reverse),"a")
    // The 0.4 to 0.8 pulse times 0.25 keeps the glow alpha between 0.1 and 0.2.
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Rosetta.gold.copy(alpha=t.value*0.25f), Color.Transparent))))
    val style =
        MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.Black, letterSpacing = 6.sp)
    // Clip comes before background so the dark backing gets rounded corners, and padding comes
    // after so the text sits inside it.
    Text("ALL TIDY!", style = style, color = Rosetta.gold, modifier = Modifier.align(Alignment.Center)
        .clip(RoundedCornerShape(16.dp)).background(Rosetta.night.copy(alpha=0.75f)).padding(horizontal=26.dp, vertical=8.dp))
}
