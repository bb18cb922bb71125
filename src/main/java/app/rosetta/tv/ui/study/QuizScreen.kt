package app.rosetta.tv.ui.study

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import app.rosetta.tv.data.Question
import app.rosetta.tv.ui.kit.FocusCard
import app.rosetta.tv.ui.theme.Rosetta
import kotlinx.coroutines.delay

// Draws the question prompt and the answer cards for one question, and focuses the first card
// after a short delay.
@Composable
fun QuestionBlock(
    question: Question,
    answered: Int?,
    onPick: (Int) -> Unit,
    promptSize: Int = 30,
) {
    // Keyed on question.id so each new question gets a fresh requester and the focus effect below
    // runs again.
    val firstButton = remember(question.id) { FocusRequester() }
    LaunchedEffect(question.id) {
        // The delay gives the cards time to compose and attach the requester. requestFocus throws
        // if nothing is attached yet, so a failure is swallowed.
        delay(250)
        runCatching { firstButton.requestFocus() }
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            question.prompt,
            color = Rosetta.cream,
            fontSize = promptSize.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (promptSize + 6).sp,
        )
        Spacer(Modifier.height(16.dp))
        // This is a fixed 2x2 grid of choice indices 0 to 3. Any choice past index 3 is never
        // shown.
        val pairs = listOf(0 to 1, 2 to 3)
        for ((c0, c1) in pairs) {
            Row(
                modifier = Modifier.padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (choice in listOf(c0, c1)) {
                    // Before an answer, every card stays neutral. Afterwards, the correct card is
                    // marked and the picked card is marked only if it was wrong.
                    val isCorrect = answered != null && choice == question.answer
                    val isWrongPick = answered != null && choice == answered && choice != question.answer
                    val stateColor = when {
                        isCorrect -> Rosetta.lime
                        isWrongPick -> Rosetta.rose
                        else -> null
                    }
                    // Neutral cards keep the gold focus border.
                    val border = stateColor ?: Rosetta.gold
                    val radius = 18.dp
                    val baseMod = Modifier
                        .weight(1f)
                        .height(64.dp)
                    // Only choice 0 carries the requester, so initial focus lands on the top-left
                    // card.
                    val mod = if (choice == 0) baseMod.focusRequester(firstButton) else baseMod
                    FocusCard(
                        onClick = {
                            if (answered == null) {
                                // Picks are ignored once answered is set, so onPick fires at most
                                // once while the caller keeps answered non-null.
                                onPick(choice)
                            }
                        },
                        modifier = mod,
                        shape = radius,
                        focusBorderColor = border,
                    ) {
                        Box(contentAlignment = Alignment.CenterStart, modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 10.dp)) {
                            // An index beyond the choices list gets a blank label instead of
                            // throwing.
                            val label = question.choices.getOrElse(choice) { "" }
                            val labelColor = when {
                                stateColor != null -> Rosetta.cream
                                else -> Rosetta.cream
                            }
                            Text(
                                label,
                                color = labelColor,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 18.sp,
                                maxLines = 2,
                            )
                            // The check badge appears only on the correct card, and only after an
                            // answer.
                            if (stateColor == Rosetta.lime) {
                                Box(
                                    contentAlignment = Alignment.Center,
                                    modifier = Modifier
                                        .align(Alignment.CenterEnd)
                                        .size(24.dp)
                                        .clip(CircleShape)
                                        .background(Rosetta.lime.copy(alpha = 0.15f))
                                        .border(2.dp, Rosetta.lime, CircleShape),
                                ) { Text("✓", color = Rosetta.lime, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                            }
                        }
                    }
                }
            }
        }
        // The verdict and explanation stay hidden until an answer exists.
        AnimatedVisibility(
            visible = answered != null,
            enter = fadeIn() + scaleIn(initialScale = 0.9f),
        ) {
            Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 8.dp)) {
                val wrong = answered != question.answer
                Text(
                    if (wrong) "✗" else "✓",
                    color = if (wrong) Rosetta.rose else Rosetta.lime,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.size(6.dp))
                Text(
                    question.explanation,
                    color = if (wrong) Rosetta.rose.copy(alpha = 0.85f) else Rosetta.lime,
                    fontSize = 10.sp,
                    lineHeight = 14.sp,
                )
            }
        }
    }
}
