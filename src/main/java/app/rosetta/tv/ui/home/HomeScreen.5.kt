package app.rosetta.tv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import app.rosetta.tv.data.Habit
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Household0
import app.rosetta.tv.data.Kid
import app.rosetta.tv.data.Quest
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.theme.Rosetta

// The content of a quest card, laid out as a row with the task icon, the title and kind line,
// the status, the reward and the kid's avatar.
// Members used here that are declared elsewhere in this file:
//   private fun taskIcon(q: Quest): String
//   private fun kindLabel(q: Quest): String
//   private fun status(q: Quest): String
//   fun money(v: Double): String
@Composable
fun BoxScope.QuestCardContent(
    done: Boolean, accent: Color, kid: Kid, q: Quest, streak: Int,
    habit: Habit?, h: Household,
) {
    // The alpha layer dims the whole row to 60% once the quest is done, including the reward and
    // avatar, so the card stays readable but reads as finished.
    Row(
        Modifier
            .padding(10.dp)
            .graphicsLayer { alpha = if (done) 0.6f else 1f }, verticalAlignment = Alignment.CenterVertically) {
        // Rounded colored tile holding the task icon
        Box(
            Modifier.size(54.dp).clip(RoundedCornerShape(16.dp)).background(
                Brush.linearGradient(listOf(accent.copy(alpha = 0.45f), accent.copy(alpha = 0.12f)))
            ).border(1.5.dp, accent.copy(alpha = 0.8f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(if (done) "✅" else taskIcon(q), fontSize = 28.sp)
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives this column all width left after the fixed tile, spacers and avatar, so a
        // long title is cut with an ellipsis rather than pushing the avatar off the card.
        Column(Modifier.weight(1f)) {
            Text(q.title, color = Rosetta.cream, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text("${kid.name} · ${kindLabel(q)}${if (q.mustDo) " · must-do" else ""}",
                color = Rosetta.mist, fontSize = 12.sp, maxLines = 1)
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (done) "✓ Done" else status(q),
                    color = if (done) Rosetta.moss else accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1
                )
                // This weighted spacer pushes the streak, money and coin reward to the right end
                // of the status line.
                Spacer(Modifier.weight(1f))
                // A streak of zero or less is not shown; 3 renders as "🔥3" with two trailing
                // spaces before the next badge.
                if (streak > 0)
                    Text("🔥$streak  ", color = Rosetta.ember, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The money badge shows only when a habit is attached and pays a positive amount;
                // zero or negative values hide it.
                if (habit != null && habit.money > 0)
                    Text("💰${h.currency}${money(habit.money)}  ", color = Rosetta.moss, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold)
                // The coin reward is always shown, even on a done card.
                Text("+${q.coinReward}", color = Rosetta.gold, fontSize = 13.sp, fontWeight = FontWeight.Black)
                AssetImage("rosetta/ui/coin.webp", Modifier.padding(start = 3.dp).size(14.dp), ContentScale.Fit)
            }
        }
        Spacer(Modifier.width(8.dp))
        AssetImage(Household0.avatar(kid.avatar), Modifier.size(34.dp).clip(CircleShape)
            .border(2.dp, Color.White.copy(alpha = .8f), CircleShape))
    }
}
