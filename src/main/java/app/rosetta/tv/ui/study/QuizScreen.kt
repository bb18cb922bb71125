/*
 * Renders a TV family quiz: a pulsing placeholder while household.quiz is null, then a two-pane
 * screen whose left rail shows per-kid skills, a grid of stone tiles and the team score, and whose
 * right panel shows the current question or a finished summary. QuizScreen owns the reveal state.
 * A pick stores the question id in justAnswered, which keeps that question and its coloured cards
 * on screen for 2.3 seconds even if quiz.current has already advanced, and then clears it. Picks
 * leave through onAnswer, and the quiz's answers, lit count and done flag come back through
 * household to drive colouring, tiles and the finish state. Focus goes to each new question's
 * first card, or to the back control once finished, through FocusRequesters requested after short
 * delays. QuestionBlock, QuizPanel and holdAndAnswer form a second question layout that reports
 * picks with a Kid and sets a shared showing flag.
 */
package app.rosetta.tv.ui.study

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.HouseholdSeed
import app.rosetta.tv.data.Kid
import app.rosetta.tv.data.Question
import app.rosetta.tv.data.Quiz
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.kit.AvatarRing
import app.rosetta.tv.ui.kit.ButtonTone
import app.rosetta.tv.ui.kit.FocusCard
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.kit.Model3D
import app.rosetta.tv.ui.kit.RosettaButton
import app.rosetta.tv.ui.kit.Sfx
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
    // Keying remember and the effect on question.id gives each question its own requester and runs
    // the focus request again whenever the question changes.
    val firstButton = remember(question.id) { FocusRequester() }
    LaunchedEffect(question.id) {
        // The 250 ms wait lets the grid compose and attach the requester to choice 0 first;
        // runCatching absorbs the failure if nothing is attached yet.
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
        // Choices are laid out as a 2x2 grid, with indices 0 and 1 on the first row and 2 and 3 on
        // the second. Exactly four cards are drawn, and a missing choice shows an empty label
        // through getOrElse.
        val pairs = listOf(0 to 1, 2 to 3)
        for ((c0, c1) in pairs) {
            Row(
                modifier = Modifier.padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (choice in listOf(c0, c1)) {
                    // Colours appear only after an answer. The correct index turns lime, and the
                    // picked index turns rose only if it differs from the answer. For example,
                    // with answer 2 and pick 0, card 2 is lime, card 0 is rose, and cards 1 and 3
                    // keep the gold border.
                    val isCorrect = answered != null && choice == question.answer
                    val isWrongPick = answered != null && choice == answered && choice != question.answer
                    val stateColor = when {
                        isCorrect -> Rosetta.lime
                        isWrongPick -> Rosetta.rose
                        else -> null
                    }
                    val border = stateColor ?: Rosetta.gold
                    val baseMod = Modifier
                        .weight(1f)
                        .height(64.dp)
                    // Only choice 0 carries the requester, so the delayed focus request lands on
                    // the top-left card.
                    val mod = if (choice == 0) baseMod.focusRequester(firstButton) else baseMod
                    FocusCard(
                        onClick = {
                            if (answered == null) {
                                onPick(choice)
                            }
                        },
                        modifier = mod,
                        radius = 18.dp,
                        accent = border,
                    ) {
                        Box(contentAlignment = Alignment.CenterStart, modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 10.dp)) {
                            val label = question.choices.getOrElse(choice) { "" }
                            Text(
                                label,
                                color = Rosetta.cream,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 18.sp,
                                maxLines = 2,
                            )
                            // This compares the card's colour with lime, which is true exactly
                            // when isCorrect holds, so the check badge sits only on the right
                            // answer after a pick.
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
        // The feedback row appears once a pick is recorded, fading in while scaling up from 90%.
        AnimatedVisibility(
            visible = answered != null,
            enter = fadeIn() + scaleIn(initialScale = 0.9f),
        ) {
            Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 8.dp)) {
                // Any picked index other than question.answer counts as wrong, which switches both
                // the mark and the explanation to rose.
                val wrong = answered != question.answer
                Text(
                    if (wrong) "✗" else "✓",
                    color = if (wrong) Rosetta.rose else Rosetta.lime,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.size(6.dp))
                Text(
                    question.why,
                    color = if (wrong) Rosetta.rose.copy(alpha = 0.85f) else Rosetta.lime,
                    fontSize = 10.sp,
                    lineHeight = 14.sp,
                )
            }
        }
    }
}

// A choice can only be picked while the question is still unanswered.
private fun pickIfUnanswered(answered: Int?, onPick: (Int) -> Unit, i: Int) {
    // QuestionCard routes every card click through this guard, using the answered value looked up
    // from quiz.answers.
    if (answered == null) onPick(i)
}

/**
 * Fills a choice card with a circular letter badge and the choice text. A null tint means a
 * neutral card, with a transparent row and a faint white badge. A tint gives the row a 22% wash of
 * that colour and a solid badge with a dark letter.
 */
@Composable
private fun BoxScope.choiceContent(
    tint: Color?,
    question: Question,
    i: Int,
) {
        Row(
            Modifier
                .fillMaxSize()
                .background(tint?.copy(alpha = 0.22f) ?: Color.Transparent)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(tint ?: Color.White.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                // The letter is indexed from "ABCD" and the text from question.choices by i, so i
                // must be below both four and choices.size. QuestionCard keeps to this by capping
                // its loop.
                Text(
                    "ABCD"[i].toString(),
                    color = if (tint != null) Rosetta.night else Rosetta.mist,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            Spacer(Modifier.width(14.dp))
            Text(question.choices[i], color = Rosetta.cream, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
}

@Composable
private fun AnimatedVisibilityScope.explanationContent(
    answered: Int?,
    question: Question,
) {
        // Checking for null first means an unanswered state reads as not right, giving the cream
        // "Nearly. " prefix. A correct pick gives lime "Yes! ".
        val right = answered != null && answered == question.answer
        Text(
            (if (right) "Yes! " else "Nearly. ") + question.why,
            color = if (right) Rosetta.lime else Rosetta.cream,
            fontSize = 16.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0x661A2547))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        )
}

@Composable
fun QuizScreen(household: Household, onAnswer: (kidId: String, questionId: String, choice: Int) -> Unit, onDone: () -> Unit) {
    val quiz = household.quiz
    if (quiz == null) {
        // Placeholder while the quiz isn't ready yet
        Box(Modifier.fillMaxSize().background(Rosetta.night), contentAlignment = Alignment.Center) {
            // The glow alpha swings between 0.4 and 1 and back, taking 700 ms each way.
            val glow by rememberInfiniteTransition(label = "w").animateFloat(0.4f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "a")
            Text("✦ Rosetta is writing tonight's questions…", fontSize = 26.sp, color = Rosetta.gold.copy(alpha = glow))
        }
        return
    }

    // A just-answered card stays on screen briefly before moving on
    val justAnswered = remember { mutableStateOf<String?>(null) }
    // While justAnswered holds an id, that question stays displayed even though quiz.current may
    // already point to the next one. When the id is null or not found, quiz.current is used.
    val current = quiz.questions.firstOrNull { it.id == justAnswered.value } ?: quiz.current
    // The effect is keyed on the held id, so a new pick restarts the 2.3 s timer. Clearing the id
    // to null relaunches the effect, which then does nothing.
    LaunchedEffect(justAnswered.value) {
        if (justAnswered.value != null) { delay(2300); justAnswered.value = null }
    }
    // Finishing waits for the reveal to end, so the last question's explanation is shown first. If
    // the final answer makes quiz.done true, the summary still appears only 2.3 s later.
    val finished = quiz.done && justAnswered.value == null

    // Finishing is an event: a sound plays once when the quiz finishes…
    LaunchedEffect(finished) {
        // Keyed on finished, the sound plays when finished becomes true, including when the screen
        // first composes with the quiz already done and nothing held.
        if (finished) Sfx.play(Sfx.Reward)
    }
    // …and the back control takes focus shortly after
    val backFocus = remember { FocusRequester() }
    // The 300 ms delay gives the finished branch time to compose the row that carries backFocus
    // before focus is requested.
    LaunchedEffect(finished) {
        if (finished) {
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
                        // Each kid's entry lists the distinct skills of their questions in
                        // lowercase. Skills "Fractions", "Fractions" and "Spelling" give "name:
                        // fractions, spelling". A kid id with no match in household.kids is shown
                        // as the raw id, and questions with a blank forKid are left out.
                        val skills = qs.map { it.skill }.distinct().joinToString(", ").lowercase()
                        "$name: $skills"
                    }
                Text(
                    "✦ Made by AI · ${perKid.joinToString(" · ")}",
                    fontSize = 13.sp, color = Rosetta.gold, maxLines = 2,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Rosetta.gold.copy(alpha = 0.1f))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
                Spacer(Modifier.height(16.dp))
                // The tile grid takes whatever height the rail has left after the text above and
                // the score row below.
                StoneTrial(quiz, Modifier.fillMaxWidth().weight(1f))
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The score is quiz.lit out of quiz.goal, as the quiz reports them.
                    Text("${quiz.lit}", fontSize = 38.sp, color = Rosetta.gold, fontWeight = FontWeight.Black)
                    Text(" of ${quiz.goal} right, as a team", fontSize = 18.sp, color = Rosetta.cream)
                }
            }
            Spacer(Modifier.width(26.dp))
            Glass(Modifier.weight(1f).fillMaxHeight(), radius = 26.dp, tint = Rosetta.gold) {
                if (finished) {
                    // The sparks are drawn first, so the summary text and back control sit on top
                    // of them.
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
                        // The closing line compares lit with the number of questions, so the first
                        // message appears only when every question was answered correctly.
                        Text(
                            if (quiz.lit == quiz.questions.size) "Everything opened. The night is claimed." else "Most of the night is claimed. Rosetta saved the rest for tomorrow.",
                            fontSize = 24.sp, lineHeight = 24.sp, color = Rosetta.mist,
                        )
                        Spacer(Modifier.weight(1f))
                        // Returning true consumes KeyDown events while Sfx.canPress() is false, so
                        // a press cannot trigger onDone during that time. KeyUp events always pass
                        // through.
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
                    // QuestionCard reports (questionId, kidId, choice), and this lambda stores the
                    // id to start the hold before forwarding to onAnswer in its (kidId,
                    // questionId, choice) order. isReveal is true only during the hold.
                    QuestionCard(quiz, current, isReveal = justAnswered.value != null, onAnswer = { qid, kidId, c -> justAnswered.value = qid; onAnswer(kidId, qid, c) })
                }
            }
        }
    }
}

/**
 * Gold sparks rising behind the finished panel in a steady stream; [strength] is their peak alpha.
 */
@Composable
private fun Celebration(strength: Float) {
    // t runs linearly from 0 to 1 every 5 seconds and restarts, with no reversal.
    val t by rememberInfiniteTransition(label = "cel").animateFloat(0f, 1f, infiniteRepeatable(tween(5000, easing = LinearEasing)), label = "t")
    Canvas(Modifier.fillMaxSize()) {
        // Each of the 36 sparks runs a step further along the cycle, fading as it rises.
        repeat(36) { i ->
            val p = (t + i / 36f) % 1f
            // Spark i is phase-shifted by i/36. At p = 0 it sits at the bottom at full strength,
            // and it fades as it rises to the top. Radii cycle through 3, 5 and 7 dp. Because 7
            // and 36 share no factor, i*7 % 36 gives each spark its own column (i=1 gives 7, i=2
            // gives 14). With t = 0.5 and i = 9, p = 0.75, so the alpha is 0.25 times strength and
            // the spark sits 25% of the way down.
            drawCircle(
                Rosetta.gold.copy(alpha = strength * (1f - p)),
                radius = (3 + i % 3 * 2).dp.toPx(),
                center = Offset(size.width * (i * 7 % 36 + 0.5f) / 36f, size.height * (1f - p)),
            )
        }
    }
}

/**
 * The quiz panel while questions remain: the question's number and skill, its prompt, and a
 * lettered card per choice. The pick is reported under the kid the question is for; once it is
 * marked, the cards take their colours and the explanation shows for the reveal.
 */
@Composable
private fun QuestionCard(quiz: Quiz, current: Question?, isReveal: Boolean, onAnswer: (String, String, Int) -> Unit) {
    // With no current question, the panel stays empty.
    if (current == null) return
    // The pick is read back from quiz.answers rather than local state, so colours appear only once
    // the caller has recorded the answer.
    val answered = quiz.answers.firstOrNull { it.questionId == current.id }?.choice
    // A fresh requester per question; the delay lets the cards attach it first.
    val first = remember(current.id) { FocusRequester() }
    LaunchedEffect(current.id) { delay(250); runCatching { first.requestFocus() } }
    Column(Modifier.fillMaxSize().padding(30.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The number is the question's position plus one, shown out of goal. A blank skill is
        // shown as "REVIEW".
        Text(
            "QUESTION ${quiz.questions.indexOf(current) + 1} OF ${quiz.goal} · ${current.skill.ifBlank { "review" }.uppercase()}",
            color = Rosetta.gold, fontSize = 15.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp,
        )
        Text(current.prompt, color = Rosetta.cream, fontSize = 40.sp, lineHeight = 44.sp, fontWeight = FontWeight.Bold)
        // At most four cards, as the letters run A to D.
        for (i in 0 until minOf(4, current.choices.size)) {
            // Tint priority puts the correct index first, so a right pick is lime. A wrong pick is
            // rose, and the correct card beside it is still lime.
            val tint = when {
                answered == null -> null
                i == current.answer -> Rosetta.lime
                i == answered -> Rosetta.rose
                else -> null
            }
            FocusCard(
                onClick = { pickIfUnanswered(answered, { c -> onAnswer(current.id, current.forKid, c) }, i) },
                modifier = Modifier.fillMaxWidth().height(60.dp).then(if (i == 0) Modifier.focusRequester(first) else Modifier),
                radius = 16.dp,
                accent = tint ?: Rosetta.gold,
            ) { choiceContent(tint, current, i) }
        }
        // The explanation needs both the hold window and a recorded answer. When the hold ends,
        // QuizScreen switches to the next question anyway.
        AnimatedVisibility(isReveal && answered != null, enter = fadeIn() + scaleIn(initialScale = 0.9f)) {
            explanationContent(answered, current)
        }
    }
}

@Composable
private fun StoneTrial(quiz: Quiz, modifier: Modifier) {
    // Question tiles in rows of three over the stone; a tile lights gold once answered correctly
    // and the current question's border pulses.
    val t = rememberInfiniteTransition(label = "st")
    // The current tile's border alpha pulses between 0.6 and 1 over 1.1 s each way.
    val pulse by t.animateFloat(0.6f, 1.0f, infiniteRepeatable(tween(1100), RepeatMode.Reverse), label = "p")
    Box(modifier.clip(RoundedCornerShape(24.dp)).border(2.dp, Rosetta.gold.copy(alpha = 0.35f), RoundedCornerShape(24.dp))) {
        AssetImage(HouseholdSeed.STONE_ART, Modifier.fillMaxSize().graphicsLayer { alpha = 0.55f }, ContentScale.Crop)
        Box(Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(Color(0x660A1020), Color(0xCC0A1020)))))
        Column(Modifier.fillMaxSize().padding(22.dp), verticalArrangement = Arrangement.SpaceEvenly) {
            // Tiles are laid out in rows of three, so eight questions form rows of 3, 3 and 2,
            // each spaced evenly.
            quiz.questions.chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    row.forEach { q ->
                        val a = quiz.answers.find { it.questionId == q.id }
                        // lit animates toward 1 over 700 ms once an answer is recorded as correct,
                        // and stays at 0 for wrong or missing answers.
                        val lit by animateFloatAsState(
                            if (a?.correct == true) 1f else 0f, tween(700), label = "lit")
                        // Border priority runs from lit to current, then answered wrong, then
                        // untouched. Because lit animates, a correct tile turns gold halfway
                        // through its fade-in, replacing the pulse.
                        val border = when {
                            lit > 0.5f -> Rosetta.gold
                            q.id == quiz.current?.id -> Rosetta.cream.copy(alpha = pulse)
                            a != null -> Rosetta.rose.copy(alpha = 0.5f)
                            else -> Color.White.copy(alpha = 0.12f)
                        }
                        Box(Modifier.size(78.dp).aspectRatio(1f).clip(RoundedCornerShape(16.dp))
                            .background(Color(0xFF2A2116).copy(alpha = 0.85f))
                            .border(2.dp, border, RoundedCornerShape(16.dp)), Alignment.Center) {
                            // The inner radial glow uses lit for its alpha, up to 0.75, so it
                            // brightens together with the border.
                            Box(Modifier.fillMaxSize().background(Brush.radialGradient(
                                listOf(Rosetta.gold.copy(alpha = lit * 0.75f), Color.Transparent))))
                            // A tile shows its number until answered, then a star if correct or a
                            // dot if wrong.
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

// Loading screen for a family quiz: a faded stone backdrop, the title, a spinning star,
// each kid's avatar ring, name and grade, and a gold line whose alpha pulses.
@Composable
fun QuizLoadingScreen(household: Household) {
    val twinkle = rememberInfiniteTransition(label = "ql")
    val pulse by twinkle.animateFloat(0.45f, 1f, infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "a")
    // Nothing here is a control, so the screen itself holds focus: the remote's keys (F5, fast-forward)
    // reach MainActivity's handlers only through a focused node.
    val root = remember { FocusRequester() }
    // Keyed on Unit, the request runs once when the screen enters composition.
    LaunchedEffect(Unit) { runCatching { root.requestFocus() } }
    // focusRequester comes before focusable in the chain so the requester binds to this box's
    // focus target.
    Box(Modifier.fillMaxSize().focusRequester(root).focusable().background(Brush.radialGradient(listOf(Color(0xFF2A2350), Rosetta.night), radius = 1400f)), contentAlignment = Alignment.Center) {
        AssetImage(HouseholdSeed.STONE_ART, Modifier.fillMaxSize().graphicsLayer { alpha = 0.12f }, contentScale = ContentScale.Crop)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("TONIGHT", color = Rosetta.violet, fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 6.sp)
            Text("Family Quiz Night", color = Rosetta.cream, fontSize = 64.sp, fontFamily = FontFamily.Serif)
            Model3D("models/star.glb", modifier = Modifier.size(260.dp), units = 1.9f, spinDegPerSec = 110f)
            Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
                household.kids.forEach { kid ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Each kid's ring shows their avatar, level progress and level at 96 dp.
                        AvatarRing(HouseholdSeed.avatar(kid.avatar), kid.levelProgress, 96.dp, level = kid.level)
                        Text(kid.name, color = Rosetta.cream, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                        Text(kid.grade, color = Rosetta.mist, fontSize = 14.sp)
                    }
                }
            }
            Spacer(Modifier.height(26.dp))
            // The status line's alpha pulses between 0.45 and 1 every 800 ms each way.
            Text("✦ Rosetta is writing 8 questions, just right for each of you…", color = Rosetta.gold.copy(alpha = pulse), fontSize = 24.sp)
            Text("Take turns. Every right answer lights a star for the whole family.", color = Rosetta.mist, fontSize = 17.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

// Reads the current progress value from a state holder for the loading screen.
private fun quizLoadingProgress(progress: State<Float>): Float = progress.value

// Quiz panel content: the completion summary once finished, otherwise the
// current kid's turn header followed by the question and its pick handler.
@Composable
private fun BoxScope.QuizPanel(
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
        // The finished layout centres its content between two weighted spacers.
        if (finished) {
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
            // Coins are five per correct answer, so 6 lit gives "+30 coins". With zero lit, an
            // encouragement line is shown instead.
            Text(
                if (quiz.lit > 0) "Everyone gets +${quiz.lit * 5} coins. Teamwork wins. 🏆" else "Tough round! Next quiz has new questions. 💪",
                color = Rosetta.lime,
                fontSize = 20.sp
            )
            Spacer(Modifier.height(24.dp))
            // The back button carries the caller's requester, so the caller can focus it once the
            // quiz finishes.
            RosettaButton("Back home", onClick = onDone, emoji = "🏠", tone = ButtonTone.Gold, large = true, modifier = Modifier.focusRequester(back).fillMaxWidth())
            Spacer(Modifier.weight(1f))
        } else if (current != null) {
            // The turn goes to the kid named by forKid. If no kid matches, turns rotate by the
            // number of answers: with 3 answers and 2 kids, kids[1] is used. This fallback needs a
            // non-empty kids list.
            val kid = household.kids.firstOrNull { it.id == current.forKid } ?: household.kids[quiz.answers.size % household.kids.size]
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarRing(HouseholdSeed.avatar(kid.avatar), kid.levelProgress, 54.dp, level = kid.level)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "${kid.name.uppercase()}'S TURN",
                        color = Rosetta.gold,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                    )
                    Text(
                        "Question ${quiz.questions.indexOf(current) + 1} of ${quiz.goal} · ${current.skill.ifBlank { "review" }}",
                        color = Rosetta.mist,
                        fontSize = 14.sp
                    )
                    // The reason line is shown only when non-blank and is cut to one line.
                    if (current.reason.isNotBlank()) Text("✦ ${current.reason}", color = Rosetta.gold, fontSize = 13.sp, maxLines = 1)
                }
            }
            Spacer(Modifier.height(20.dp))
            // The remembered pick callback is keyed on current, onAnswer and kid, so QuestionBlock
            // gets the same lambda until one of them changes.
            QuestionBlock(
                question = current,
                answered = quiz.answers.firstOrNull { it.questionId == current.id }?.choice,
                onPick = remember(current, onAnswer, kid) { { choice -> holdAndAnswer(current, onAnswer, kid, showing, choice) } },
                promptSize = 34
            )
        }
    }
}

// Holds the answered question on screen and reports the pick under the kid whose turn it is.
private fun holdAndAnswer(current: Question, onAnswer: (Question, Kid, Int) -> Unit, kid: Kid, showing: MutableState<Boolean>, choice: Int) {
    // showing is set before the answer is reported, so the hold flag is already on when the
    // caller's state change recomposes the panel.
    showing.value = true
    onAnswer(current, kid, choice)
}
