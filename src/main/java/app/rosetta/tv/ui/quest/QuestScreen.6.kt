package app.rosetta.tv.ui.quest

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import app.rosetta.tv.ui.theme.Rosetta

@Composable
private fun StepRow(step: Step, last: Boolean = false) {
    val t = rememberInfiniteTransition("step")
    // Pulse eases from 0.35 to 1 over 700 ms and back; every row runs this transition, but only
    // the Now marker reads it.
    val pulse by t.animateFloat(0.35f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "p")
    val color = when (step.state) {
        StepState.Done -> Rosetta.lime; StepState.Now -> Rosetta.sky; StepState.Later -> Color.White.copy(alpha = .25f)
    }
    Row(verticalAlignment = Alignment.Top) {
        // === Stepper column: marker, then a line down to the next marker ===
        Column(
            modifier = Modifier.width(26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // Marker — Done = checkmark badge, Now = pulsing dot, Later = hollow ring
            Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                when (step.state) {
                    StepState.Done -> Box(
                        Modifier.size(22.dp).clip(CircleShape)
                            .background(Brush.radialGradient(listOf(Color(0xFFE6FF8A), Rosetta.lime)))
                            .border(1.5.dp, Color.White.copy(alpha = .7f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { Text("✓", color = Rosetta.night, fontSize = 12.sp, fontWeight = FontWeight.Black) }
                    StepState.Now -> {
                        // The halo is drawn first so the solid 12dp dot sits on top; pulse (0.35
                        // to 1) scaled by 0.25 makes the halo alpha swing between about 0.09 and
                        // 0.25.
                        Box(Modifier.size(24.dp).clip(CircleShape).background(Rosetta.sky.copy(alpha = .25f * pulse)))
                        Box(Modifier.size(12.dp).clip(CircleShape).background(Rosetta.sky))
                    }
                    // Later draws just the ring, in the faint white picked above.
                    StepState.Later -> Box(Modifier.size(14.dp).clip(CircleShape).border(2.dp, color, CircleShape))
                }
            }
            // Connector line — continues down to next marker unless this is the last step
            if (!last) {
                // The segment below a Done step turns lime, so a finished stretch of the path
                // reads as filled up to the current step.
                val lineColor = if (step.state == StepState.Done) Rosetta.lime.copy(alpha = .6f) else Color.White.copy(alpha = .15f)
                Box(Modifier.width(2.dp).height(14.dp).background(lineColor))
            }
        }
        Spacer(Modifier.width(12.dp))
        // === Label ===
        Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            if (step.ai) Text("✦ ", color = Rosetta.gold, fontSize = 15.sp)
            // The ellipsis marks only an AI step still in progress; Done and Later AI steps keep
            // the plain text.
            val text = step.text + (if (step.state == StepState.Now && step.ai) "…" else "")
            // The label is kept to one line so every row keeps the same height next to the fixed
            // 14dp connector.
            Text(
                text, color = when (step.state) {
                    StepState.Done -> Rosetta.cream; StepState.Now -> Rosetta.sky; StepState.Later -> Rosetta.mist.copy(alpha = .7f)
                }, fontSize = 16.sp, fontWeight = if (step.state == StepState.Now) FontWeight.Bold else FontWeight.Normal, maxLines = 1
            )
        }
    }
}
