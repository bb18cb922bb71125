package app.rosetta.tv.ui.quest

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.Quest
import app.rosetta.tv.data.QuestStage
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.theme.Rosetta

// KeeperCard: the glass card holding a quote. It draws a quote mark badge on the
// left, and on the right shows the current line. When the text changes it fades
// out the old line and fades in the new one.
@Composable
fun KeeperCard(line: String) {
    // Wraps its content in a glass panel spanning the full width, with an 18.dp
    // corner radius.
    Glass(Modifier.fillMaxWidth(), radius = 18.dp) {
        // A horizontal row so the quote mark badge sits beside the quote text.
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The quote mark badge: a circle with a rose rim and translucent rose fill.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Rosetta.rose.copy(alpha = 0.2f))
                    .border(1.dp, Rosetta.rose, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text("\u275D", color = Rosetta.rose, fontSize = 20.sp)
            }

            // Fixed-width gap between the badge circle and the line text.
            Spacer(Modifier.width(14.dp))

            // Swaps the visible quote whenever its input changes: the new line
            // fades in over 400ms as the old fades out over 200ms.
            AnimatedContent(
                targetState = line,
                transitionSpec = {
                    fadeIn(animationSpec = tween(400)) togetherWith
                        fadeOut(animationSpec = tween(200))
                },
                label = "k",
                content = { text ->
                    // Renders the active quote line text.
                    Text(text, style = MaterialTheme.typography.titleMedium)
                }
            )
        }
    }
}
/**
 * Done wins over now, so a step that is both finished and current shows as Done; neither gives
 * Later.
 */
private fun st(done: Boolean, now: Boolean): StepState =
    if (done) StepState.Done else if (now) StepState.Now else StepState.Later

/**
 * Builds the progress list for a quest, in display order; the study and room branches each end
 * with the same "Done!" step.
 */
private fun stepsFor(q: Quest, name: String): List<Step> {
    val s = q.stage
    // A before photo only counts once the stage has moved past Ready and AwaitingBefore.
    val photo = q.beforePhoto != null && s != QuestStage.Ready && s != QuestStage.AwaitingBefore
    val out = mutableListOf<Step>()

    if (q.isStudy) {
        val h = q.homework
        out += Step("${if (photo) "Got " else "Waiting for "}$name's homework photo", false, st(photo, !photo))
        out += Step(
            if (h != null) "Checked ${h.items.size} answers: ${h.right} right" else "Reading every answer",
            true, st(h != null, s == QuestStage.Scanning)
        )
        // Shown only when at least one answer has checkedBy "math", and it is always marked Done.
        if (h?.items?.any { it.checkedBy == "math" } == true) {
            out += Step("Double-checked the maths", true, StepState.Done)
        }
        if (h != null) {
            if (h.items.any { !it.correct }) {
                // Stays Now while no practice exists and the quest is not Done; it turns Done once
                // any practice item appears.
                out += Step("Made a practice round on what to fix", true,
                    st(q.practice.isNotEmpty(), q.practice.isEmpty() && s != QuestStage.Done))
            } else {
                out += Step("All right! No practice needed", false, StepState.Done)
            }
        }
        if (q.practice.isNotEmpty()) {
            // Uses >= so that extra answers still count as all answered.
            val allIn = q.answers.size >= q.practice.size
            val label = if (allIn) "Practice: ${q.practiceRight} of ${q.practice.size} right"
                        else "Practice: ${q.answers.size} of ${q.practice.size} answered"
            out += Step(label, false, st(allIn, s == QuestStage.Practising))
        }
        // Shown when a parent is needed, and also whenever the stage is Checking, even if
        // needsParent is false.
        if (q.needsParent || s == QuestStage.Checking) {
            out += Step("Mom or Dad takes a look", false, st(s == QuestStage.Done, s == QuestStage.Checking))
        }
        // Never Now: it reads Later until the stage is Done.
        out += Step("Done!", false, st(s == QuestStage.Done, false))
        return out
    }

    // Room quest
    val tidy = s == QuestStage.Done && q.things.isEmpty()
    // Stages reached after the put-back step, which all mark that step Done.
    val past = s == QuestStage.Verifying || s == QuestStage.Partial || s == QuestStage.Done || s == QuestStage.Checking

    out += Step("${if (photo) "Got " else "Waiting for "}$name's room photo", false, st(photo, !photo))
    // The tidy case is checked first, so a Done quest with no things never reaches "Looking for
    // things".
    when {
        tidy -> out += Step("The room already looks tidy!", true, StepState.Done)
        q.things.isNotEmpty() -> out += Step("Found ${q.found} ${if (q.found == 1) "thing" else "things"} out of place",
            true, StepState.Done)
        else -> out += Step("Looking for things out of place", true,
            st(false, s == QuestStage.Scanning))
    }
    // A tidy room skips the put-back and comparison steps entirely.
    if (!tidy) {
        out += Step("Put them back where they belong", false, st(past, s == QuestStage.Found || s == QuestStage.AwaitingAfter))
        out += Step("Comparing the before and after photos", true,
            st(s == QuestStage.Partial || s == QuestStage.Done || s == QuestStage.Checking, s == QuestStage.Verifying))
        // With home 3 and found 5 this reads "3 of 5 back home. Almost!".
        if (s == QuestStage.Partial) out += Step("${q.home} of ${q.found} back home. Almost!", false, StepState.Now)
        // Skipped when nothing was found, so a tidy room gets no "All 0" line.
        if (s == QuestStage.Done && q.found > 0) out += Step("All ${q.found} back home", false, StepState.Done)
    }
    if (q.needsParent || s == QuestStage.Checking) {
        out += Step("Mom or Dad takes a look", false, st(s == QuestStage.Done, s == QuestStage.Checking))
    }
    out += Step("Done!", false, st(s == QuestStage.Done, false))
    return out
}
