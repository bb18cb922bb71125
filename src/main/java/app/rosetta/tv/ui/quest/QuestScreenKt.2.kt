package app.rosetta.tv.ui.quest

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.Quest
import app.rosetta.tv.data.QuestStage
import app.rosetta.tv.ui.theme.Rosetta

// Hint line that tells the child what to do next, with a pulsing dot beside it.
@Composable
private fun NextStepHint(quest: Quest, name: String) {
    // Used as an expression with no else branch, so adding a stage to QuestStage won't compile
    // until it is given a hint here.
    val text = when (quest.stage) {
        QuestStage.Ready, QuestStage.AwaitingBefore -> "Waiting for $name's photo…"
        QuestStage.Scanning -> "✦ Rosetta is looking at the room…"
        QuestStage.Found, QuestStage.AwaitingAfter ->
            "Put them back, then snap the room again."
        QuestStage.Verifying -> "✦ Rosetta is comparing your two photos…"
        QuestStage.Partial -> "Almost! Snap again when the last ones are back."
        QuestStage.Checking -> "Waiting for Mom or Dad to take a look…"
        // These stages get empty text, but the pill and the pulsing dot are still drawn.
        QuestStage.Checked, QuestStage.Practising,
        QuestStage.Done -> ""
    }
    val pulse = rememberInfiniteTransition(label = "dots")
    // Alpha runs from 0.4 to 1 over 800 ms and then reverses, so one full pulse takes 1.6 s and
    // the dot never fully vanishes.
    val dots by pulse.animateFloat(
        0.4f, 1f,
        infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "d",
    )
    // RoundedCornerShape(50) means 50% corners, giving fully round ends; clip and border share it
    // so the outline follows the clipped edge.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(Color(0x991A2547))
            .border(1.dp, Color.White.copy(0.10f), RoundedCornerShape(50))
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The animated value is used as the dot colour's alpha.
        Box(Modifier.size(10.dp).clip(CircleShape).background(Rosetta.sky.copy(dots)))
        Spacer(Modifier.width(12.dp))
        Text(text, color = Rosetta.cream, style = MaterialTheme.typography.titleMedium)
    }
}
