package app.rosetta.tv.ui.study

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Household0
import app.rosetta.tv.data.Kid
import app.rosetta.tv.data.Question
import app.rosetta.tv.data.Quiz
import app.rosetta.tv.ui.kit.ButtonTone
import app.rosetta.tv.ui.kit.AvatarRing
import app.rosetta.tv.ui.kit.RosettaButton
import app.rosetta.tv.ui.theme.Rosetta

// Quiz panel content: the completion summary once finished, otherwise the
// current kid's turn header followed by the question and its pick handler.
@Composable
private fun BoxScope.QuizScreenLambda10(
    finished: Boolean,
    quiz: Quiz,
    household: Household,
    current: Question?,
    onAnswer: (Question, Kid, Int) -> Unit,
    showing: MutableState<Boolean>,
    onDone: () -> Unit,
    back: FocusRequester
) {
    Column(Modifier.padding(26.dp)) {
        if (finished) {
            // Weighted spacers above and below centre the summary vertically.
            Spacer(Modifier.weight(1f))
            Text(
                "QUIZ COMPLETE!",
                color = Rosetta.gold,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 2.5.sp)
            )
            Text(
                "${quiz.lit} of ${quiz.goal} right together",
                color = Rosetta.cream,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(10.dp))
            // Each correct answer is worth 5 coins per kid, so 3 right gives +15. Zero right shows
            // encouragement instead.
            Text(
                if (quiz.lit > 0) "Everyone gets +${quiz.lit * 5} coins. Teamwork wins. 🏆" else "Tough round! Next quiz has new questions. 💪",
                color = Rosetta.lime,
                fontSize = 20.sp
            )
            Spacer(Modifier.height(24.dp))
            RosettaButton("Back home", onClick = onDone, glyph = "🏠", tone = ButtonTone.Gold, primary = true, modifier = Modifier.focusRequester(back).fillMaxWidth())
            Spacer(Modifier.weight(1f))
        } else if (current != null) {
            // The turn goes to the kid the question names; if no household kid matches, turns
            // rotate by answers given so far (3 kids, 4 answers → kids[1]). An empty kids list
            // makes the modulo throw.
            val kid = household.kids.firstOrNull { it.id == current.forKid } ?: household.kids[quiz.answers.size % household.kids.size]
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarRing(Household0.avatar(kid.avatar), kid.levelProgress, 54.dp, level = kid.level)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "${kid.name.uppercase()}'S TURN",
                        color = Rosetta.gold,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                    )
                    // Numbering is 1-based; a question absent from quiz.questions shows as
                    // "Question 0". A blank skill reads "review".
                    Text(
                        "Question ${quiz.questions.indexOf(current) + 1} of ${quiz.goal} · ${current.skill.ifBlank { "review" }}",
                        color = Rosetta.mist,
                        fontSize = 14.sp
                    )
                    if (current.reason.isNotBlank()) Text("✦ ${current.reason}", color = Rosetta.gold, fontSize = 13.sp, maxLines = 1)
                }
            }
            Spacer(Modifier.height(20.dp))
            QuestionBlock(
                question = current,
                answered = quiz.answers.firstOrNull { it.questionId == current.id }?.choice,
                onPick = remember(current, onAnswer, kid) { { choice -> quizScreenLambda10Answer(current, onAnswer, kid, showing, choice) } },
                promptSize = 34
            )
        }
    }
}
