package app.rosetta.tv.ui.study

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import app.rosetta.tv.data.Kid
import app.rosetta.tv.data.Quiz
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.kit.Sfx
import app.rosetta.tv.ui.theme.Rosetta

/**
 * Quiz screen: keypad answers on the left, the stone of question tiles on the right.
 */
@Composable
fun QuizScreen(quiz: Quiz, kid: Kid, lesson: Lesson?, onAnswer: (String, String, Int) -> Unit, onExit: () -> Unit) {
    // A quiz that belongs to a subject is left at once.
    if (quiz.subjectId != null) {
        // The exit runs as an effect keyed on the quiz id rather than during composition, so it
        // fires once per quiz, and the return keeps the rest of the screen from composing.
        LaunchedEffect(quiz.id) { onExit() }
        return
    }
    var turn by remember { mutableStateOf(0) }
    var showing by remember { mutableStateOf<String?>(null) }

    val q = quiz.current
    val audio = rememberQuestionAudio(q, quiz)
    val onAskers = Lang.fromCode(kid.code, audio.last)
    // The key joins turn and the revealed question id, so it changes on every reveal and on the
    // reset after the celebration.
    audio.pauseForCue(key = "$turn·$showing")

    // If no localised name is found, the kid's own name is shown.
    val whoName = if (onAskers == Lang.EN) kid.name
        else whoSaying(kid.code, onAskers) ?: kid.name

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(Rosetta.bgGradient).padding(horizontal = 40.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.SpaceBetween) {
            // top bar
            Row(verticalAlignment = Alignment.CenterVertically) {
                KidBadge(kid, size = 38)
                Spacer(Modifier.width(14.dp))
                Column { Small(whoName); Cap("QUIZ") }
                Spacer(Modifier.weight(1f))
                Cap("READINESS"); Spacer(Modifier.width(10.dp))
                // toInt truncates, so a readiness of 0.987 shows as 98%.
                Text("${(quiz.readiness * 100).toInt()}%", color = Rosetta.white, fontSize = 22.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.width(24.dp))
                GhostButton("End Quiz", { }, onClick = onExit)
            }

            // body: keypad left, stone right
            Row(Modifier.fillMaxSize().padding(top = 18.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // keypad
                Column(Modifier.width(560.dp)) {
                    Text(if (quiz.complete) "🎉  All marked!" else "Answer with the number keys",
                        style = Rosetta.cardTitle, color = Rosetta.gold)
                    Spacer(Modifier.height(8.dp))
                    Small(if (quiz.complete) "Readiness $turn/${quiz.questions.size} — earns a graduation seal" else "Wrong taps never score. Play as anyone above.")
                    Spacer(Modifier.height(22.dp))
                    if (q != null) {
                        // A cue image is requested only for questions with a subject and a cue
                        // type other than "NONE". Otherwise the spec is null.
                        CueAssetImage(
                            spec = q.cueType.takeIf { q.subjectId != null && it != "NONE" }
                                ?.let { CueSpec(it, q.cueLabel) },
                            modifier = Modifier.padding(bottom = 16.dp),
                        )
                        // The onscreen mirror of the number keys. Picking a choice reveals
                        // the answer, plays the right or wrong cue and reports the answer
                        // under the kid's id.
                        QuizChips(q, onChoice = { choice ->
                            showing = q.id
                            Sfx.play(if (choice == q.answer) 3 else 0)
                            onAnswer(q.id, kid.id, choice)
                        })
                        Spacer(Modifier.height(12.dp))
                        Row {
                            val quizRole = q.personRole
                            // The first press starts the narrated clip. Once playback has begun,
                            // later presses speak the prompt, or its localised line, through
                            // Speech.
                            GhostButton("Hear It", { }, onClick = {
                                if (!audio.playBegun()) {
                                    audio.play(onAskers, quizRole)
                                    // The question line is narrated — don't also speak it.
                                    Speech.shared.stop()
                                } else {
                                    Speech.shared.say(
                                        if (onAskers == Lang.EN) q.prompt
                                        else whoSaying(q.kid?.id, onAskers) ?: q.prompt, onAskers,
                                    )
                                }
                            })
                            Spacer(Modifier.width(12.dp))
                            // Revealing this way only sets showing. It plays no sound and reports
                            // no answer.
                            GhostButton("I don't know (reveal)", { showing = q.id })
                        }
                        // The reveal is tied to the question id, so moving to the next question
                        // hides it. A question with a negative answer never reveals.
                        if (q.id == showing && q.answer >= 0) {
                            Spacer(Modifier.height(10.dp))
                            val chunk = q.fromVerse?.let { quiz.kid?.let { s -> verseChunk(s.code, it, onAskers) } }
                            // The verse chunk's source comes first, then the English or localised
                            // chunk. If that is blank, the prompt is used instead.
                            val answerText = chunk?.source
                                ?: (if (onAskers == Lang.EN) q.chunkEn else whoSaying(quiz.kid?.id, onAskers) ?: q.chunkEn).ifBlank { q.prompt }
                            Text("▸ $answerText", style = Rosetta.label, color = Rosetta.gold)
                            if (chunk?.script != null) Small(chunk.script, onAskers)
                        }
                    }
                }
                Spacer(Modifier.width(28.dp))
                // the stone, sized to its columns of tiles
                val columns = 3
                // 110 dp per tile column plus 46 dp of padding and spacing gives 3 × 110 + 46 =
                // 376 dp. This must stay in step with chunked(3) in StoneTrial.
                val stoneW = 110 * columns + 46
                StoneTrial(quiz, modifier = Modifier.width(stoneW.dp).fillMaxHeight(0.88f))
                Spacer(Modifier.width(32.dp))
                ReadinessRing(
                    quiz.touched.size, quiz.questions.size, quiz.readiness,
                    label = if (quiz.complete) "Ready ✓" else "Keep going",
                    modifier = Modifier.width(340.dp),
                )
            }

            // key-hint footer
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp))
                .background(Rosetta.tile).padding(14.dp), horizontalArrangement = Arrangement.Center) {
                Text(if (quiz.complete)
                    "Your " + (lesson?.kid?.name ?: quiz.kid?.name ?: "kid") + "'s turn. A seal awaits.........."
                    else "Type the number of the right answer — the lessons are paused",
                    color = Rosetta.mist, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        if (quiz.complete) SealCelebration(kid, whoName, quiz, overline = "QUIZ READY") {
            // Dismissing the celebration clears the turn and any revealed answer.
            turn = 0; showing = null
        }
    }
}

@Composable
private fun StoneTrial(quiz: Quiz, modifier: Modifier) {
    // Question tiles in rows of three over the stone; a tile lights gold once answered correctly
    // and the current question's border pulses.
    val t = rememberInfiniteTransition(label = "st")
    // Alpha swings between 0.6 and 1.0 over 1100 ms each way, so a full pulse takes 2.2 s.
    val pulse by t.animateFloat(0.6f, 1.0f, infiniteRepeatable(tween(1100), RepeatMode.Reverse), label = "p")
    Box(modifier.clip(RoundedCornerShape(24.dp)).border(2.dp, Rosetta.gold.copy(alpha = 0.35f), RoundedCornerShape(24.dp))) {
        AssetImage("rosetta/stone.webp", Modifier.fillMaxSize().graphicsLayer { alpha = 0.55f }, ContentScale.Crop)
        Box(Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(Color(0x660A1020), Color(0xCC0A1020)))))
        Column(Modifier.fillMaxSize().padding(22.dp), verticalArrangement = Arrangement.SpaceEvenly) {
            // The last row may hold only one or two tiles, and SpaceEvenly centres them. With no
            // questions, no rows are drawn.
            quiz.questions.chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    row.forEach { q ->
                        val a = quiz.answers.find { it.questionId == q.id }
                        val lit by animateFloatAsState(
                            if (a?.correct == true) 1f else 0f, tween(700), label = "lit")
                        // Order matters: a correct answer wins over the current-question pulse,
                        // which wins over the faded rose of a wrong answer. Because lit animates
                        // over 700 ms, the border turns gold halfway through the glow.
                        val border = when {
                            lit > 0.5f -> Rosetta.gold
                            q.id == quiz.current?.id -> Rosetta.cream.copy(alpha = pulse)
                            a != null -> Rosetta.rose.copy(alpha = 0.5f)
                            else -> Color.White.copy(alpha = 0.12f)
                        }
                        Box(Modifier.size(78.dp).aspectRatio(1f).clip(RoundedCornerShape(16.dp))
                            .background(Color(0xFF2A2116).copy(alpha = 0.85f))
                            .border(2.dp, border, RoundedCornerShape(16.dp)), Alignment.Center) {
                            // The glow peaks at 0.75 alpha once the tile is fully lit.
                            Box(Modifier.fillMaxSize().background(Brush.radialGradient(
                                listOf(Rosetta.gold.copy(alpha = lit * 0.75f), Color.Transparent))))
                            // Unanswered tiles show their 1-based position. A correct answer shows
                            // a star and a wrong one a dot.
                            Text(when { a == null -> "${quiz.questions.indexOf(q) + 1}"
                                a.correct -> "★"; else -> "·" },
                                color = if (a?.correct == true) Color(0xFFFFE7A8) else Rosetta.mist,
                                fontSize = if (a?.correct == true) 34.sp else 22.sp,
                                fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                        }
                    }
                }
            }
        }
    }
}
