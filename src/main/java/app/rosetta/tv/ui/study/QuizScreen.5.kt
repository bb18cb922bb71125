package app.rosetta.tv.ui.study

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Household0
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.kit.AvatarRing
import app.rosetta.tv.ui.kit.Model3D
import app.rosetta.tv.ui.theme.Rosetta

// Loading screen for a family quiz: a faded stone backdrop, the title, a spinning star,
// each kid's avatar ring, name and grade, and a gold line whose alpha pulses.
@Composable
fun QuizLoadingScreen(household: Household) {
    val twinkle = rememberInfiniteTransition(label = "ql")
    // Alpha eases from 0.45 to 1 over 800 ms and back, so one full pulse takes 1.6 s and the text
    // never fades below 45%.
    val pulse by twinkle.animateFloat(0.45f, 1f, infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "a")
    // The gradient radius is in pixels, not dp.
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF2A2350), Rosetta.night), radius = 1400f)), contentAlignment = Alignment.Center) {
        // The 0.12 layer alpha keeps the stone image as a faint texture behind the text, and Crop
        // fills the whole screen without letterbox bars.
        AssetImage("rosetta/stone.webp", Modifier.fillMaxSize().graphicsLayer { alpha = 0.12f }, contentScale = ContentScale.Crop)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("TONIGHT", color = Rosetta.violet, fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 6.sp)
            Text("Family Quiz Night", color = Rosetta.cream, fontSize = 64.sp, fontFamily = FontFamily.Serif)
            Model3D("models/star.glb", modifier = Modifier.size(260.dp), scale = 1.9f, spin = 110f)
            Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
                // Every kid goes in a single row with no wrapping or scrolling. A household with
                // no kids leaves the row empty while the rest of the screen still shows.
                household.kids.forEach { kid ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        AvatarRing(Household0.avatar(kid.avatar), kid.levelProgress, 96.dp, level = kid.level)
                        Text(kid.name, color = Rosetta.cream, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                        Text(kid.grade, color = Rosetta.mist, fontSize = 14.sp)
                    }
                }
            }
            Spacer(Modifier.height(26.dp))
            // Only this line reads the pulse value, and it changes just the gold's alpha.
            Text("✦ Rosetta is writing 8 questions, just right for each of you…", color = Rosetta.gold.copy(alpha = pulse), fontSize = 24.sp)
            Text("Take turns. Every right answer lights a star for the whole family.", color = Rosetta.mist, fontSize = 17.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
}
