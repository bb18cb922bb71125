package app.rosetta.tv.ui.home

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Quest
import app.rosetta.tv.data.QuestStage
import app.rosetta.tv.ui.kit.FocusCard
import app.rosetta.tv.ui.theme.Rosetta

// ─── Header ──────────────────────────────────────────────────────────────────────
@Composable
private fun AiBadge(live: Boolean) {
    val t = rememberInfiniteTransition(label = "ai")
    // Alpha runs from 0.4 to 1 over 1100 ms, then reverses, so one full pulse takes 2.2 s and the
    // dot never fades out completely.
    val p by t.animateFloat(
        0.4f, 1f,
        infiniteRepeatable(
            tween(1100),
            RepeatMode.Reverse
        ), label = "p"
    )
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(Color(0xCC0E162E))
            .border(1.dp, Rosetta.moss.copy(alpha = 0.5f), RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // pulsing status dot
        Box(
            Modifier.size(8.dp).clip(CircleShape)
                .background(if (live) Rosetta.moss.copy(alpha = p) else Rosetta.mist.copy(alpha = p))
        )
        Text(
            "  ✦ " + if (live) "AI on" else "AI offline",
            color = Rosetta.cream,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// ─── Quest row ───────────────────────────────────────────────────────────────────
@Composable
internal fun QuestCard(
    q: Quest,
    h: Household,
    modifier: Modifier,
    onFocus: () -> Unit,
    onClick: () -> Unit,
) {
    val kid = h.kid(q.kidId)
    val done = q.stage == QuestStage.Done
    // A quest belongs to a habit when its id starts with "h_<habit id>_". The trailing underscore
    // keeps habit "a" from matching "h_ab_…", and the first habit in list order wins.
    val habit = h.habits.firstOrNull { q.id.startsWith("h_${it.id}_") }
    // The streak is 0 when no habit matches or when the habit has no entry for this kid.
    val streak = habit?.streaks?.get(kid.id) ?: 0
    // Branch order matters: a finished quest is always green, even if it is a study or habit
    // quest.
    val accent = when {
        done -> Rosetta.moss           // soft green check-off
        q.isStudy -> Rosetta.sky             // study quests highlighted
        q.isHabit -> Rosetta.violet
        else -> Rosetta.gold
    }
    FocusCard(onClick = onClick, modifier = modifier.fillMaxWidth(), onFocus = onFocus, accent = accent) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // kid avatar chip
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(kid.color.copy(alpha = 0.18f))
                    .border(1.5.dp, kid.color, RoundedCornerShape(50)).padding(end = 12.dp)
                    .padding(vertical = 5.dp, horizontal = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Avatar(kid.face, kid.kind, Modifier.size(34.dp))
                Spacer(Modifier.width(8.dp))
                Text(kid.name, style = Rosetta.facts(16.sp), color = kid.color)
            }
            Spacer(Modifier.width(14.dp))
            Text(q.emoji, fontSize = 26.sp)
            Spacer(Modifier.width(12.dp))
            // The weight lets the text column take the leftover width, so the flow pill stays at
            // the right edge and long questions ellipsize.
            Column(Modifier.weight(1f)) {
                Text(
                    q.question,
                    style = Rosetta.facts(19.sp, FontWeight.Medium),
                    color = if (done) Rosetta.mist else Rosetta.cream,
                    textDecoration = if (done) TextDecoration.LineThrough else null,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Branch order matters here too: a done quest never shows its streak, and a streak
                // above 0 replaces the habit prompt.
                val sub = when {
                    // A null or blank answer falls through to the plain "✓ done" line.
                    done && !q.answer.isNullOrBlank() -> "✓ ${q.answer}"
                    done -> "✓ done"
                    q.isStudy -> "✎ study quest — tap to play"
                    streak > 0 -> "Habit · 🔥 $streak in a row"
                    q.isHabit -> "Habit · look up & ask $habit"
                    else -> "${h.t("What is your grown-up voice?")}${if (habit != null) " · $habit" else ""}"
                }
                Text(
                    sub,
                    style = Rosetta.ui(15.sp, FontWeight.Bold),
                    color = if (done) Rosetta.moss else Rosetta.mist,
                    textDecoration = if (done) TextDecoration.LineThrough else null
                )
            }
            FactPill(q.flow, bg = Rosetta.inner)
        }
    }
}
