package app.rosetta.tv.ui.study

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import app.rosetta.tv.data.Household
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.kit.Sfx
import app.rosetta.tv.ui.theme.Rosetta

import kotlinx.coroutines.delay

@Composable
fun QuizScreen(household: Household, onAnswer: (answerId: String, choice: String, picked: Int) -> Unit, onDone: () -> Unit) {
    val quiz = household.quiz
    // The early return skips the remembered state below, so if quiz goes null and comes back, the
    // held card and focus requester start fresh.
    if (quiz == null) {
        // Placeholder while the quiz isn't ready yet
        Box(Modifier.fillMaxSize().background(Rosetta.night), contentAlignment = Alignment.Center) {
            // Pulses alpha between 0.4 and 1, 700 ms each way.
            val glow by rememberInfiniteTransition(label = "w").animateFloat(0.4f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "a")
            Text("✦ Rosetta is writing tonight's questions…", fontSize = 26.sp, color = Rosetta.gold.copy(alpha = glow))
        }
        return
    }

    // A just-answered card stays on screen briefly before moving on
    val justAnswered = remember { mutableStateOf<String?>(null) }
    // While a card is held, show the answered question by id rather than quiz.current, which may
    // already point at the next one. A null or unmatched id falls back to quiz.current.
    val current = quiz.questions.firstOrNull { it.id == justAnswered.value } ?: quiz.current
    LaunchedEffect(justAnswered.value) {
        // Keyed on the id, so a new answer cancels the pending delay and restarts the 2300 ms
        // hold. Clearing to null ends the reveal.
        if (justAnswered.value != null) { delay(2300); justAnswered.value = null }
    }
    // Finishing waits for the reveal to clear, so the last answer is shown for its full hold
    // before the celebration replaces it.
    val finished = quiz.done && justAnswered.value == null

    // Finishing is an event: a sound plays once when the quiz finishes…
    LaunchedEffect(finished) {
        // Keyed on finished, this runs each time the flag flips. It also plays on first
        // composition if the quiz is already done.
        if (finished) Sfx.play(4)
    }
    // …and the back control takes focus shortly after
    val backFocus = remember { FocusRequester() }
    LaunchedEffect(finished) {
        if (finished) {
            // Gives the celebration a frame to compose the back row before focus is requested.
            delay(300)
            try {
                backFocus.requestFocus()
            } catch (_: Throwable) {
                // the target may not be in the tree yet
            }
        }
    }

    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF1B2552), Rosetta.night), radius = 1600f))) {
        Row(Modifier.fillMaxSize().padding(start = 36.dp, end = 30.dp, top = 24.dp, bottom = 22.dp)) {
            // Left rail: title, per-kid summary, stones and team score
            Column(Modifier.width(400.dp).fillMaxHeight()) {
                Text("TONIGHT", color = Rosetta.gold, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 2.5.sp))
                Text("Family Quiz Night", style = MaterialTheme.typography.displaySmall.copy(fontSize = 32.sp), color = Rosetta.cream)
                Text("Questions for each child's class. Every right answer lights a star.", fontSize = 14.sp, color = Rosetta.mist)
                Spacer(Modifier.height(8.dp))
                // Attribute honestly: this is an AI-drafted quiz
                val perKid = quiz.questions
                    .filter { it.forKid.isNotBlank() }
                    .groupBy { it.forKid }
                    .map { (kidId, qs) ->
                        val name = household.kids.firstOrNull { it.id == kidId }?.name ?: kidId
                        // Skills keep first-seen order and are lowercased after joining, e.g.
                        // Fractions, Spelling, Fractions becomes "fractions, spelling".
                        val skills = qs.map { it.skill }.distinct().joinToString(", ").lowercase()
                        "$name: $skills"
                    }
                // Questions with a blank forKid are left out. A kid id with no matching kid shows
                // as the raw id, and long lists are cut at two lines.
                Text(
                    "✦ Made by AI · ${perKid.joinToString(" · ")}",
                    fontSize = 13.sp, color = Rosetta.gold, maxLines = 2,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Rosetta.gold.copy(alpha = 0.1f))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
                Spacer(Modifier.height(16.dp))
                // The weight lets the stones take whatever height the text rows leave.
                StoneTrial(quiz, Modifier.fillMaxWidth().weight(1f))
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${quiz.lit}", fontSize = 38.sp, color = Rosetta.gold, fontWeight = FontWeight.Black)
                    Text(" of ${quiz.goal} right, as a team", fontSize = 18.sp, color = Rosetta.cream)
                }
            }
            Spacer(Modifier.width(26.dp))
            Glass(Modifier.weight(1f).fillMaxHeight(), radius = 26.dp, tint = Rosetta.gold) {
                if (finished) {
                    Celebration(0.85f)
                    Column(Modifier.fillMaxSize().padding(30.dp), verticalArrangement = Arrangement.Center) {
                        Text(
                            "SEALED BY THE STONES",
                            fontSize = 15.sp, fontWeight = FontWeight.Black,
                            letterSpacing = 3.sp, color = Rosetta.gold,
                        )
                        Spacer(Modifier.height(14.dp))
                        Text(
                            "${quiz.lit} of Your Stones Opened",
                            fontSize = 54.sp, lineHeight = 54.sp,
                            fontWeight = FontWeight.Black, color = Rosetta.cream,
                        )
                        Spacer(Modifier.height(16.dp))
                        // The full-sweep line needs lit to equal the question count, not the goal.
                        Text(
                            if (quiz.lit == quiz.questions.size) "Everything opened. The night is claimed." else "Most of the night is claimed. Rosetta saved the rest for tomorrow.",
                            fontSize = 24.sp, lineHeight = 24.sp, color = Rosetta.mist,
                        )
                        Spacer(Modifier.weight(1f))
                        // Only key-down is consumed while Sfx.canPress() is false. Key-up events
                        // still pass through.
                        Glass(Modifier.onPreviewKeyEvent {
                            // Swallow key presses until Sfx allows them again
                            (it.type == KeyEventType.KeyDown && !Sfx.canPress())
                        }) {
                            Row(
                                Modifier.clickable(onClick = onDone)
                                    .focusRequester(backFocus)
                                    .padding(horizontal = 34.dp, vertical = 22.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text("🜂", fontSize = 30.sp); Spacer(Modifier.width(14.dp))
                                Text("Back to Campus", fontSize = 21.sp, fontWeight = FontWeight.Black, color = Rosetta.cream)
                            }
                        }
                    }
                } else {
                    // isReveal is true for the whole 2300 ms hold.
                    QuestionCard(quiz, current, isReveal = justAnswered.value != null, onAnswer = onAnswer)
                }
            }
        }
    }
}
