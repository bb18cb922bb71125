package app.rosetta.tv.ui.quest

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.ui.common.QrCode
import app.rosetta.tv.ui.theme.Rosetta

// JoinPanel shows a pulsing join QR code next to the room code and the instructions for a kid to join.

@Composable
fun JoinPanel(code: String, kidName: String, joinUrl: String, what: String = "the room") {
    val pulse = rememberInfiniteTransition(label = "ph")
    // Runs 0.92 → 1.06 over 900 ms, then back again, for a 1.8 s cycle that lasts while the panel
    // is composed.
    val s by pulse.animateFloat(
        initialValue = 0.92f, targetValue = 1.06f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "s",
    )
    Box(
        modifier = Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF1C2A57), Color(0xFF0E1630)))),
        contentAlignment = Alignment.Center,
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The scale lives in a graphics layer placed before clip and background, so the white
            // card and its padding pulse with the code while the layout size stays fixed and the
            // Row never reflows.
            Box(
                modifier = Modifier.graphicsLayer { scaleX = s; scaleY = s }
                    .clip(RoundedCornerShape(18.dp)).background(Color.White).padding(10.dp),
            ) { QrCode(joinUrl, Modifier.size(150.dp)) }
            // The 170 dp card (150 + 2 × 10 padding) reaches about 180 dp at 1.06, spilling about
            // 5 dp per side, which stays well inside this 26 dp gap.
            Spacer(Modifier.width(26.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("📱  $kidName, grab your phone", color = Rosetta.cream, style = MaterialTheme.typography.headlineSmall)
                // With the default `what`, this reads "Scan, then snap the room."
                Text("Scan, then snap $what.", color = Rosetta.mist, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(10.dp))
                Text("CODE", color = Rosetta.mist, style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 3.sp))
                Text(code, color = Rosetta.gold, style = MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.Bold, letterSpacing = 6.sp))
            }
        }
    }
}
