/*
 * Lays out one study quest as a header row over two columns. The left column shows the homework
 * photo with its marks, or the pairing panel if there is no photo yet. The right column shows the
 * current practice question or Rosetta's steps, then the marking list and, at Done, the claim
 * button. The quest's stage chooses both the sound and where focus lands, and the root box sees
 * MENU before its children do. SheetMarks and MarkingList reveal their rows one at a time through
 * the two suspend helpers at the end.
 */
package app.rosetta.tv.ui.study

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.Homework
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.HouseholdSeed
import app.rosetta.tv.data.Quest
import app.rosetta.tv.data.QuestStage
import app.rosetta.tv.ui.common.FittedPhoto
import app.rosetta.tv.ui.kit.AvatarRing
import app.rosetta.tv.ui.kit.ButtonTone
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.kit.Pill
import app.rosetta.tv.ui.kit.RosettaButton
import app.rosetta.tv.ui.kit.Sfx
import app.rosetta.tv.ui.quest.AiSteps
import app.rosetta.tv.ui.quest.JoinPanel
import app.rosetta.tv.ui.quest.KeeperCard
import app.rosetta.tv.ui.quest.photoFor
import app.rosetta.tv.ui.quest.stageLabel
import app.rosetta.tv.ui.theme.Rosetta
import dev.rosetta.visionoverlay.BadgePlacement
import dev.rosetta.visionoverlay.Detection
import dev.rosetta.visionoverlay.VisionOverlay
import dev.rosetta.visionoverlay.VisionOverlayStyle
import kotlinx.coroutines.delay

/**
 * A study quest: the homework sheet photo with Rosetta's marks, the marking list with hints, a
 * practice round on what to fix, and the claim once Done. The join QR stands in for the photo
 * until it arrives. MENU sends the dev phone upload.
 */
@Composable
fun StudyScreen(
    household: Household,
    quest: Quest,
    joinUrl: String,
    onAnswerPractice: (questionId: String, choice: Int) -> Unit,
    onClaim: () -> Unit,
    onDevUpload: () -> Unit,
) {
    val kid = household.kid(quest.kidId)
    // Two requesters: root keeps keys reaching the MENU handler, and claim lets the stage effect
    // move focus onto the claim button.
    val root = remember { FocusRequester() }
    val claim = remember { FocusRequester() }
    // One sound per stage change; at Done the claim button takes focus, otherwise the root does.
    LaunchedEffect(quest.stage) {
        // Keyed on stage, so a recomposition with the same stage plays no sound again.
        when (quest.stage) {
            QuestStage.Checked -> Sfx.play(Sfx.Found)
            QuestStage.Done -> Sfx.play(Sfx.Reward)
            else -> {}
        }
        // requestFocus throws if its requester is not attached yet. At Done the claim button is
        // inside AnimatedVisibility and may not be composed when this runs, so the failure is
        // swallowed.
        runCatching { if (quest.stage == QuestStage.Done) claim.requestFocus() else root.requestFocus() }
    }
    // Rebuilt only when onDevUpload changes. It consumes only a MENU key-down and returns false
    // for every other key, so those keys go on to normal focus handling.
    val onKey = remember(onDevUpload) {
        { event: KeyEvent ->
            if (event.type == KeyEventType.KeyDown && event.key.nativeKeyCode == android.view.KeyEvent.KEYCODE_MENU) { onDevUpload(); true } else false
        }
    }
    // An answered question stays up for a moment with its explanation before the next one shows.
    val held = remember { mutableStateOf<String?>(null) }
    // Restarts whenever held changes: an answer sets an id, the effect waits 1800 ms and clears
    // it. Clearing runs the effect again, and it does nothing for null.
    LaunchedEffect(held.value) { if (held.value != null) { delay(1800); held.value = null } }
    // The held question comes first so it stays up. Otherwise the first question with no recorded
    // answer is shown, or null once all are answered. Example: with q1 just answered and held, q1
    // shows; after 1.8 s, q2 shows.
    val practice = quest.practice.firstOrNull { it.id == held.value } ?: quest.practice.firstOrNull { it.id !in quest.answers }

    // focusable plus onPreviewKeyEvent on the root means this box handles MENU before any focused
    // child does.
    Box(
        Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF16224A), Rosetta.night), radius = 1500f))
            .focusRequester(root).focusable().onPreviewKeyEvent(onKey),
    ) {
        Column(Modifier.fillMaxSize().padding(start = 36.dp, end = 30.dp, top = 22.dp, bottom = 20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarRing(HouseholdSeed.avatar(kid.avatar), kid.levelProgress, 56.dp, level = kid.level)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    // Falls back to HOMEWORK when the quest has no homework or its subject is
                    // null.
                    Text(
                        "${kid.name.uppercase()} · ${quest.homework?.subject?.uppercase() ?: "HOMEWORK"}", color = Rosetta.gold,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 2.sp),
                    )
                    Text(quest.title, color = Rosetta.cream, style = MaterialTheme.typography.displaySmall.copy(fontSize = 30.sp))
                }
                Pill("+${quest.xpReward} XP", Rosetta.lime)
                Spacer(Modifier.width(8.dp))
                Pill("+${quest.coinReward} COINS", Rosetta.gold)
                Spacer(Modifier.width(8.dp))
                // Only the stage pill is solid (flag true), so it reads as a status, unlike the
                // two reward pills.
                Pill(stageLabel(quest.stage), Rosetta.sky, true)
            }
            Spacer(Modifier.height(14.dp))
            // weight(1f) gives this row all the height left under the header.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                // === LEFT: the sheet with its marks, and the keeper line ===
                Column(Modifier.width(560.dp).fillMaxHeight()) {
                    // The photo box takes whatever height the keeper card leaves in the column.
                    Box(
                        Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(22.dp))
                            .border(2.dp, Rosetta.gold.copy(alpha = 0.5f), RoundedCornerShape(22.dp)).background(Color(0xFF0E1630)),
                    ) {
                        val photo = photoFor(quest)
                        // With no photo the pairing panel asks the kid for the sheet. With a
                        // photo, the marks are drawn as FittedPhoto's content, and only if the
                        // quest has homework.
                        if (photo == null) JoinPanel(household.pairingCode, kid.name, joinUrl, what = "your homework")
                        else FittedPhoto(photo, Modifier.fillMaxSize()) { quest.homework?.let { SheetMarks(it) } }
                    }
                    Spacer(Modifier.height(12.dp))
                    KeeperCard(quest.keeperLine)
                }
                Spacer(Modifier.width(18.dp))
                // === RIGHT: the practice round or Rosetta's steps, the marking list and claim ===
                Column(Modifier.weight(1f)) {
                    // The practice card shows only while practising and while a question remains.
                    // Otherwise AiSteps fills this slot, which includes the practising stage once
                    // every question is answered.
                    if (quest.stage == QuestStage.Practising && practice != null) {
                        Glass(Modifier.fillMaxWidth(), radius = 20.dp) {
                            Column(Modifier.padding(20.dp)) {
                                // indexOf is 0-based, so the first of four questions reads
                                // PRACTICE 1 OF 4.
                                Text(
                                    "PRACTICE ${quest.practice.indexOf(practice) + 1} OF ${quest.practice.size} · ${practice.skill.uppercase()}",
                                    color = Rosetta.gold, fontSize = 14.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp,
                                )
                                Spacer(Modifier.height(10.dp))
                                // The repository keeps only the first answer to each question.
                                QuestionBlock(practice, quest.answers[practice.id]?.choice, { c ->
                                    held.value = practice.id
                                    // held is set before the answer is reported. Once the answer
                                    // is recorded, the question drops out of the unanswered
                                    // search, but the held id keeps it on screen with its result.
                                    onAnswerPractice(practice.id, c)
                                }, promptSize = 26)
                            }
                        }
                    } else {
                        AiSteps(quest, kid.name, Modifier)
                    }
                    Spacer(Modifier.height(16.dp))
                    quest.homework?.let { MarkingList(it) }
                    // The weighted spacer pushes the claim button to the bottom of the column.
                    Spacer(Modifier.weight(1f))
                    // The button is composed only at Done, which is why the stage effect's focus
                    // request on claim is wrapped in runCatching.
                    AnimatedVisibility(quest.stage == QuestStage.Done, enter = fadeIn() + scaleIn(initialScale = 0.8f)) {
                        RosettaButton(
                            "Claim rewards", onClaim, Modifier.focusRequester(claim).fillMaxWidth(),
                            emoji = "🎁", sub = "+${quest.xpReward} XP · +${quest.coinReward} coins · a star for the Family Goal",
                            tone = ButtonTone.Lime,
                        )
                    }
                }
            }
        }
    }
}

/** Rosetta's marks over the sheet: a box per answer, its ✓ or ✗ set down one after another. */
@Composable
private fun SheetMarks(hw: Homework) {
    // Each homework item becomes a detection with its fractional box and its question as the
    // label. staggerMillis is 0; each badge instead waits on its own delay below.
    VisionOverlay(
        hw.items.map { Detection(it.id, it.box.l, it.box.t, it.box.r, it.box.b, label = it.question) },
        Modifier.fillMaxSize(),
        style = VisionOverlayStyle(badgeSize = 30.dp, staggerMillis = 0L, badgePlacement = BadgePlacement.End),
    ) { d ->
        val i = hw.items.indexOfFirst { it.id == d.id }
        // Keyed on the detection id, so each badge keeps its own shown flag across recompositions.
        val shown = remember(d.id) { mutableStateOf(false) }
        // The wait grows with the item's position in hw.items, at 180 ms per step.
        LaunchedEffect(d.id) { showMarksItemAfterDelay(i, shown) }
        if (shown.value) {
            // A correct item gets a lime ✓ badge; any other item gets a rose ✗ badge.
            val right = hw.items[i].correct
            Box(Modifier.fillMaxSize().background(if (right) Rosetta.lime else Rosetta.rose), contentAlignment = Alignment.Center) {
                Text(if (right) "✓" else "✗", color = Rosetta.night, fontSize = 16.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}

/** Each answer as it was marked, in sheet order, with the hint under a wrong one. */
@Composable
private fun MarkingList(hw: Homework) {
    Glass(Modifier.fillMaxWidth(), radius = 20.dp) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // hw.right is shown against the item count, for example 4 OF 5 RIGHT.
            Text(
                "${hw.topic.uppercase()} · ${hw.right} OF ${hw.items.size} RIGHT", color = Rosetta.cream,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 2.sp),
            )
            hw.items.forEachIndexed { i, item ->
                val shown = remember(item.id) { mutableStateOf(false) }
                // Each row's flag is keyed on its item id, and its wait grows with its index at
                // 140 ms per step.
                LaunchedEffect(item.id) { showMarkingListItemAfterDelay(i, shown) }
                AnimatedVisibility(shown.value, enter = fadeIn()) {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(if (item.correct) "✓" else "✗", color = if (item.correct) Rosetta.lime else Rosetta.rose, fontSize = 18.sp, fontWeight = FontWeight.Black)
                            Spacer(Modifier.width(10.dp))
                            // maxLines 1 keeps each row to a single line, so a long question is
                            // cut off.
                            Text("${item.n}. ${item.question}  ${item.kidAnswer}", color = Rosetta.cream, fontSize = 16.sp, maxLines = 1)
                        }
                        // The hint shows only when it is not blank. It is indented 24 dp so it
                        // sits under the row's text rather than under its mark.
                        if (item.hint.isNotBlank()) Text(item.hint, color = Rosetta.mist, fontSize = 13.sp, lineHeight = 17.sp, modifier = Modifier.padding(start = 24.dp))
                    }
                }
            }
        }
    }
}

/**
 * Waits, then sets the flag the caller remembered. If the row leaves composition first, its
 * LaunchedEffect is cancelled during the delay and the flag is not set.
 */
private suspend fun showMarkingListItemAfterDelay(index: Int, shown: MutableState<Boolean>) {
    // Staggers the reveal by 140 ms per position: index 0 shows at once, index 3 after 420 ms.
    delay(index * 140L)
    // Setting the state recomposes the row, and AnimatedVisibility fades it in.
    shown.value = true
}

/**
 * Used by SheetMarks. Its 180 ms step is longer than the list's 140 ms, so the badges on the sheet
 * appear more slowly than the rows of the list.
 */
private suspend fun showMarksItemAfterDelay(index: Int, shown: MutableState<Boolean>) {
    // Staggers the reveal by 180 ms per position: index 0 shows at once, index 2 after 360 ms.
    delay(index * 180L)
    // Setting the state recomposes the badge content, which then draws the ✓ or ✗.
    shown.value = true
}
