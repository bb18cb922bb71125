/*
 * Draws the TV screen for a single quest: a header with the kid, room, rewards and stage pill, a
 * photo panel on the left, and a progress column on the right. Nearly every visual is derived from
 * the quest's stage. photoFor picks the photo or the join QR panel, stepsFor builds the ordered
 * step list that AiSteps and StepRow render, NextStepHint picks the prompt and stageLabel names
 * the pill. QuestScreen reacts to each stage change with a sound and a focus move. The claim
 * button is composed only at Done, which is why focus goes to it only then. MENU presses are
 * caught at the root before any child sees them.
 */
package app.rosetta.tv.ui.quest

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.NarrationSettings
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.HouseholdSeed
import app.rosetta.tv.data.Quest
import app.rosetta.tv.data.QuestStage
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.common.FittedPhoto
import app.rosetta.tv.ui.kit.AvatarRing
import app.rosetta.tv.ui.kit.Pill
import app.rosetta.tv.ui.kit.Sfx
import app.rosetta.tv.ui.theme.Rosetta
import dev.rosetta.visionoverlay.Detection
import dev.rosetta.visionoverlay.VisionOverlay
import dev.rosetta.visionoverlay.VisionOverlayStyle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import app.rosetta.tv.ui.common.QrCode
import app.rosetta.tv.ui.kit.ButtonTone
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.kit.RosettaButton

/**
 * Photo panel width; the box size, the column width and the ScanSweep travel all read these two
 * values, so changing them keeps the three in step.
 */
private val PhotoW = 520.dp
/**
 * Derived height: 520 dp × 0.55813956 comes to about 290.2 dp.
 */
private val PhotoH = PhotoW * 0.55813956f

/**
 * Screen entry point; it reads the quest as given and never changes it, reporting user intent only
 * through onClaim and onDevPhone.
 */
@Composable
fun QuestScreen(
    household: Household, quest: Quest,
    // Passed to the join panel shown while there is no photo to display.
    joinUrl: String,
    onClaim: () -> Unit,
    /** Invoked when MENU is pressed on this screen. */
    onDevPhone: () -> Unit,
) {
    // Kid and room are resolved by id from the household on every recomposition; the header, join
    // panel, steps and hint all use these results.
    val kid = household.kid(quest.kidId)
    val room = household.room(quest.roomId)
    // Both requesters are remembered so the same instances survive recomposition; root is attached
    // to the outer Box, and claim to the button that exists only at Done.
    val root = remember { FocusRequester() }
    val claim = remember { FocusRequester() }
    // Keyed on stage, so the sound and focus move run once on first composition and again only
    // when the stage changes, not on every recomposition. The focus request is wrapped in
    // runCatching because requestFocus throws when its requester is not yet attached to a composed
    // node. That can happen when the claim button is still entering through AnimatedVisibility.
    LaunchedEffect(quest.stage) {
        // Stages with no branch here change focus silently.
        when (quest.stage) {
            QuestStage.Found -> Sfx.play(Sfx.Found)
            QuestStage.Partial -> Sfx.play(Sfx.Home)
            QuestStage.Done -> Sfx.play(Sfx.Reward)
            else -> {}
        }
        // At Done the claim button takes focus, otherwise the screen root does.
        runCatching { if (quest.stage == QuestStage.Done) claim.requestFocus() else root.requestFocus() }
    }
    // MENU key triggers onDevPhone.
    val onKey = remember(onDevPhone) {
        { event: KeyEvent ->
            if (event.type == KeyEventType.KeyDown && event.key.nativeKeyCode == android.view.KeyEvent.KEYCODE_MENU) { onDevPhone(); true } else false
        }
    }
    // onPreviewKeyEvent runs before the focused child gets the key, so MENU reaches onDevPhone
    // even while the claim button has focus. The handler returns true only for a MENU key-down, so
    // every other key, and the MENU key-up, passes on to children.
    Box(
        Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF16224A), Rosetta.night), radius = 1500f))
            .focusRequester(root).focusable().onPreviewKeyEvent(onKey),
        contentAlignment = Alignment.TopStart,
    ) {
        // Header and body are stacked; the body row takes weight(1f) below, so it fills whatever
        // height the header leaves.
        Column(
            Modifier.fillMaxSize().padding(start = 36.dp, end = 30.dp, top = 22.dp, bottom = 20.dp),
        ) {
            // quest header
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Avatar art is looked up from the kid's avatar key; the ring shows level progress
                // around it.
                val avatar = HouseholdSeed.avatar(kid.avatar)
                AvatarRing(
                    avatar, kid.levelProgress, 56.dp,
                    level = kid.level,
                )
                Spacer(Modifier.width(14.dp))
                // weight(1f) lets the name and title take all spare width, which pushes the three
                // pills to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        "${kid.name.uppercase()} · ${room.name.uppercase()}", color = Rosetta.gold,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 2.sp),
                    )
                    Text(quest.title, color = Rosetta.cream, style = MaterialTheme.typography.displaySmall.copy(fontSize = 30.sp))
                }
                Pill("+${quest.xpReward} XP", Rosetta.lime)
                Spacer(Modifier.width(8.dp))
                Pill("+${quest.coinReward} COINS", Rosetta.gold)
                Spacer(Modifier.width(8.dp))
                // The stage pill text comes from stageLabel, so every stage has a label even where
                // two stages share one.
                Pill(stageLabel(quest.stage), Rosetta.sky, true)
            }

            Spacer(Modifier.height(14.dp))

            // Fills the height left under the header; the left column has a fixed width and the
            // right column takes the rest.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                // === LEFT: photo panel + keeper line ===
                Column(Modifier.width(PhotoW)) {
                    // Children of this clipped box are drawn in order: the photo or join panel,
                    // then the scan sweep, then the done burst. The burst therefore sits on top of
                    // everything else.
                    Box(
                        Modifier.size(PhotoW, PhotoH).clip(RoundedCornerShape(22.dp))
                            .border(2.dp, Brush.linearGradient(listOf(Rosetta.gold.copy(alpha = 0.7f), Color.White.copy(alpha = 0.1f))), RoundedCornerShape(22.dp))
                            .background(Color(0xFF0E1630)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // A null result means no photo exists yet for this stage. AnimatedContent
                        // is keyed on the path string, so a crossfade runs only when the chosen
                        // photo changes, for example from the before photo to the after photo. The
                        // new photo fades in over 500 ms while the old one fades out over 350 ms.
                        val photo = photoFor(quest)
                        AnimatedContent(
                            targetState = photo,
                            transitionSpec = {
                                fadeIn(tween(500)) togetherWith fadeOut(tween(350))
                            },
                            label = "ph",
                        ) { p ->
                            if (p == null) {
                                // what is left at its default, so the panel asks the kid to snap
                                // the room.
                                JoinPanel(household.pairingCode, kid.name, joinUrl)
                            } else {
                                // The trailing lambda is drawn over the fitted photo, so the
                                // overlay boxes share the photo's fitted area rather than the
                                // whole panel.
                                FittedPhoto(
                                    p,
                                    Modifier.fillMaxSize(),
                                ) {
                                    // Detection boxes over the photo, each labelled
                                    // with its thing's art; busy while Partial.
                                    if (quest.stage in setOf(QuestStage.Found, QuestStage.AwaitingAfter, QuestStage.Partial)) {
                                        // Each quest thing becomes one detection with the same id
                                        // and box edges; resolved follows its returned flag. The
                                        // busy flag is true only at Partial. The badge lambda maps
                                        // a detection back to its thing by id to draw that thing's
                                        // art.
                                        VisionOverlay(
                                            quest.things.map { t ->
                                                Detection(
                                                    id = t.id, left = t.box.l, top = t.box.t, right = t.box.r, bottom = t.box.b,
                                                    resolved = t.returned,
                                                )
                                            },
                                            Modifier.fillMaxSize(),
                                            quest.stage == QuestStage.Partial,
                                            VisionOverlayStyle(
                                                outline = Rosetta.gold, fill = Rosetta.gold.copy(alpha = 0.08f),
                                                badgeSize = 44.dp,
                                            ),
                                        ) { d -> AssetImage(HouseholdSeed.thing(quest.things.first { it.id == d.id }.character), Modifier.fillMaxSize()) }
                                    }
                                }
                            }
                        }
                        // The sweep depends on the working flag, not on the stage, so it can run
                        // over the join panel or either photo.
                        if (quest.working) ScanSweep()
                        // DoneBurst is a BoxScope extension, because its label needs align; this
                        // is why it is called directly inside the photo box.
                        if (quest.stage == QuestStage.Done) DoneBurst()
                    }
                    // The keeper line sits under the photo at the same fixed width as the photo
                    // column.
                    Spacer(Modifier.height(12.dp))
                    KeeperCard(quest.keeperLine)
                }

                Spacer(Modifier.width(18.dp))

                // === RIGHT: AI steps, lost things and claim ===
                Column(Modifier.weight(1f)) {
                    // The steps panel gets its entries from stepsFor through AiSteps, so editing
                    // stepsFor changes this column.
                    AiSteps(quest, kid.name, Modifier)
                    Spacer(Modifier.height(16.dp))
                    // Draws nothing when the quest has no things; the spacing above it is still
                    // kept.
                    LostThingsStrip(quest)
                    // This weighted spacer pushes the claim button or the hint to the bottom of
                    // the right column.
                    Spacer(Modifier.weight(1f))
                    // The button is composed only while the stage is Done, so the claim requester
                    // is attached only then; the LaunchedEffect above relies on this when it picks
                    // a focus target.
                    AnimatedVisibility(quest.stage == QuestStage.Done, enter = fadeIn() + scaleIn(initialScale = 0.8f)) {
                        claimRewardsContent(onClaim, claim, quest)
                    }
                    // This hint is shown only before Done, and the claim button only at Done, so
                    // the two never appear together. The clean screen (F8) hides it.
                    if (quest.stage != QuestStage.Done && !NarrationSettings.cleanScreen(LocalContext.current)) NextStepHint(quest, kid.name)
                }
            }
        }
    }
}

// Content of the animated claim-rewards area: a full-width button that shows the quest's rewards.
@Composable
private fun AnimatedVisibilityScope.claimRewardsContent(
    onClaim: () -> Unit,
    claim: FocusRequester,
    quest: Quest,
) = RosettaButton(
    "Claim rewards", onClaim, Modifier
        .focusRequester(claim)
        .fillMaxWidth(),
    emoji = "🎁", sub = "+${quest.xpReward} XP · +${quest.coinReward} coins · a star for the Family Goal",
    tone = ButtonTone.Lime,
    bottomInset = true,
)

// --- small helpers ------------------------------------------------------------------------------

internal fun stageLabel(s: QuestStage): String = when (s) {
    // The when is an expression with no else, so adding a QuestStage will not compile until it has
    // a label here. Paired stages share text: AwaitingBefore reads like Ready, AwaitingAfter like
    // Found, and Checked like Practising.
    QuestStage.Ready -> "WAITING FOR PHOTO"
    QuestStage.Scanning -> "✦ LOOKING"
    QuestStage.Found -> "TIDY TIME"
    QuestStage.Verifying -> "✦ CHECKING"
    QuestStage.Practising -> "PRACTICE"
    QuestStage.Partial -> "ALMOST"
    QuestStage.Checking -> "GROWN-UP CHECK"
    QuestStage.Done -> "COMPLETE"
    QuestStage.AwaitingBefore -> "WAITING FOR PHOTO"
    QuestStage.AwaitingAfter -> "TIDY TIME"
    QuestStage.Checked -> "PRACTICE"
}

/**
 * Picks the photo path for the panel. Waiting stages return null, so the join panel shows.
 * Scanning, Found and AwaitingAfter show the before photo. Every later stage prefers the after
 * photo and falls back to the before photo. For example, Verifying with no afterPhoto yet still
 * shows the before photo. If both are null, the result is null and the join panel returns.
 */
internal fun photoFor(q: Quest): String? = when (q.stage) {
    QuestStage.Ready, QuestStage.AwaitingBefore -> null
    QuestStage.Scanning, QuestStage.Found, QuestStage.AwaitingAfter -> q.beforePhoto
    else -> q.afterPhoto ?: q.beforePhoto
}

// JoinPanel shows a pulsing join QR code next to the room code and the instructions for a kid to join.

@Composable
fun JoinPanel(code: String, kidName: String, joinUrl: String, what: String = "the room") {
    // Scale swings from 0.92 to 1.06 and back, 900 ms each way. Applied through graphicsLayer, it
    // changes only how the code is drawn, not its layout, so the text beside it does not shift.
    val pulse = rememberInfiniteTransition(label = "ph")
    val s by pulse.animateFloat(
        initialValue = 0.92f, targetValue = 1.06f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "s",
    )
    Box(
        modifier = Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF1C2A57), Color(0xFF0E1630)))),
        contentAlignment = Alignment.Center,
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The 150 dp code sits in a white, padded, rounded box, so the code is framed in white
            // whatever the panel colour behind it.
            Box(
                modifier = Modifier.graphicsLayer { scaleX = s; scaleY = s }
                    .clip(RoundedCornerShape(18.dp)).background(Color.White).padding(10.dp),
            ) { QrCode(joinUrl, Modifier.size(150.dp)) }
            Spacer(Modifier.width(26.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("📱  $kidName, grab your phone", color = Rosetta.cream, style = MaterialTheme.typography.headlineSmall)
                Text("Scan, then snap $what.", color = Rosetta.mist, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(10.dp))
                Text("CODE", color = Rosetta.mist, style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 3.sp))
                // The household pairing code is shown large in gold with wide letter spacing,
                // apart from the QR target URL.
                Text(code, color = Rosetta.gold, style = MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.Bold, letterSpacing = 6.sp))
            }
        }
    }
}

// Dims the photo and moves a glowing scan line up and down across it.
@Composable private fun ScanSweep() {
    // t runs linearly from 0 to 1 over 1400 ms, then back, without end; it drives the sweep's
    // vertical position within the photo height.
    val t = rememberInfiniteTransition("sw").animateFloat(0f,1f,infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Reverse),"y")
    // A 30% night tint over the whole panel dims the content under the sweep.
    Box(Modifier.fillMaxSize().background(Rosetta.night.copy(alpha=0.3f)))
    // The 100 dp glow band is shifted up by 50 dp, so its centre follows the 2 dp line. At t = 0.5
    // the line is near 145 dp, and the band runs from about 95 to 195 dp. offset moves only where
    // it is drawn, so the band never resizes the panel.
    Box(Modifier
        .offset(y = PhotoH * t.value - 50.dp).fillMaxWidth().height(100.dp)
        .background(Brush.verticalGradient(listOf(Color.Transparent, Rosetta.sky.copy(alpha=0.35f), Color.Transparent))))
    // The sharp scan line tracks the same t, so it stays inside the glow band.
    Box(Modifier.offset(y = PhotoH * t.value).fillMaxWidth().height(2.dp).background(Rosetta.sky))
}

// Pulsing gold glow with a centered completion label.
@Composable private fun BoxScope.DoneBurst() {
    // t pulses between 0.4 and 0.8 over 1200 ms each way. Multiplied by 0.25, the centre of the
    // glow goes from alpha 0.1 to 0.2.
    val t = rememberInfiniteTransition("db").animateFloat(0.4f,0.8f,infiniteRepeatable(tween(1200), RepeatMode.Reverse),"a")
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Rosetta.gold.copy(alpha=t.value*0.25f), Color.Transparent))))
    val style =
        MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.Black, letterSpacing = 6.sp)
    // The label is centred over the photo on a 75% night backing, so it stays readable over any
    // photo.
    Text("ALL TIDY!", style = style, color = Rosetta.gold, modifier = Modifier.align(Alignment.Center)
        .clip(RoundedCornerShape(16.dp)).background(Rosetta.night.copy(alpha=0.75f)).padding(horizontal=26.dp, vertical=8.dp))
}

// The "AI steps" section: a glass panel holding the header, the photo description, and the step rows.
@Composable
fun AiSteps(quest: Quest, name: String, modifier: Modifier) {
    // The caller's modifier is extended with fillMaxWidth, so the panel always spans the right
    // column.
    Glass(modifier.fillMaxWidth(), radius = 20.dp) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Header: a gold sparkle, then "WHAT ROSETTA DID" in cream.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("✦", fontSize = 16.sp, color = Rosetta.gold)
                Spacer(Modifier.width(8.dp))
                Text(
                    "WHAT ROSETTA DID",
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontWeight = FontWeight.Black,
                        letterSpacing = 2.sp,
                    ),
                    color = Rosetta.cream,
                )
            }
            // Callout with the photo description, shown in a translucent rose box.
            if (quest.whatISee.isNotBlank()) {
                // This rose box appears only when whatISee has non-blank text; blank or
                // whitespace-only text hides the whole box.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Rosetta.rose.copy(alpha = 0.14f))
                        .border(1.dp, Rosetta.rose.copy(alpha = 0.60f), RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("✦", fontSize = 15.sp, color = Rosetta.rose)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text("What the photo showed", fontSize = 12.sp, color = Rosetta.rose, fontWeight = FontWeight.Bold)
                        // Descriptions longer than three lines are cut off.
                        Text(
                            quest.whatISee,
                            fontSize = 16.sp,
                            color = Rosetta.cream,
                            lineHeight = 21.sp,
                            maxLines = 3,
                        )
                    }
                }
            }
            // The list is rebuilt on each recomposition from the quest stage and data, with no
            // state kept between calls.
            val steps = stepsFor(quest, name)
            Column {
                // Only the final row is marked last, which hides its connector line so the stepper
                // ends at the last marker.
                steps.forEachIndexed { i, step ->
                    StepRow(step, last = i == steps.lastIndex)
                }
            }
        }
    }
}

@Composable
private fun StepRow(step: Step, last: Boolean = false) {
    // Every row starts its own infinite transition, but only the Now marker reads the pulse.
    val t = rememberInfiniteTransition("step")
    // pulse moves between 0.35 and 1 over 700 ms each way.
    val pulse by t.animateFloat(0.35f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "p")
    // This state colour is used only for the Later ring border; the Done and Now markers and the
    // label choose their own colours.
    val color = when (step.state) {
        StepState.Done -> Rosetta.lime; StepState.Now -> Rosetta.sky; StepState.Later -> Color.White.copy(alpha = .25f)
    }
    Row(verticalAlignment = Alignment.Top) {
        // === Stepper column: marker, then a line down to the next marker ===
        Column(
            modifier = Modifier.width(26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // Marker — Done = checkmark badge, Now = pulsing dot, Later = hollow ring
            Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                when (step.state) {
                    StepState.Done -> Box(
                        Modifier.size(22.dp).clip(CircleShape)
                            .background(Brush.radialGradient(listOf(Color(0xFFE6FF8A), Rosetta.lime)))
                            .border(1.5.dp, Color.White.copy(alpha = .7f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { Text("✓", color = Rosetta.night, fontSize = 12.sp, fontWeight = FontWeight.Black) }
                    StepState.Now -> {
                        // Halo alpha is 0.25 × pulse, so it breathes between about 0.09 and 0.25
                        // behind the solid 12 dp dot.
                        Box(Modifier.size(24.dp).clip(CircleShape).background(Rosetta.sky.copy(alpha = .25f * pulse)))
                        Box(Modifier.size(12.dp).clip(CircleShape).background(Rosetta.sky))
                    }
                    StepState.Later -> Box(Modifier.size(14.dp).clip(CircleShape).border(2.dp, color, CircleShape))
                }
            }
            // Connector line — continues down to next marker unless this is the last step
            if (!last) {
                // The connector is lime only below a Done step, so the green trail stops at the
                // first step that is not finished.
                val lineColor = if (step.state == StepState.Done) Rosetta.lime.copy(alpha = .6f) else Color.White.copy(alpha = .15f)
                Box(Modifier.width(2.dp).height(14.dp).background(lineColor))
            }
        }
        Spacer(Modifier.width(12.dp))
        // === Label ===
        Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            // The sparkle marks steps flagged as AI work, whatever their state.
            if (step.ai) Text("✦ ", color = Rosetta.gold, fontSize = 15.sp)
            // An ellipsis is added only to an AI step in progress, for example "Looking for things
            // out of place…" during Scanning.
            val text = step.text + (if (step.state == StepState.Now && step.ai) "…" else "")
            // maxLines 1 cuts long labels, such as a long kid name in the photo step, to one line.
            Text(
                text, color = when (step.state) {
                    StepState.Done -> Rosetta.cream; StepState.Now -> Rosetta.sky; StepState.Later -> Rosetta.mist.copy(alpha = .7f)
                }, fontSize = 16.sp, fontWeight = if (step.state == StepState.Now) FontWeight.Bold else FontWeight.Normal, maxLines = 1
            )
        }
    }
}

/**
 * Shows how many of the found things are back home, then each lost thing as a round
 * badge, dimmed and ticked once it has been returned.
 */
@Composable
private fun LostThingsStrip(quest: Quest) {
    // An empty thing list returns before the Row, so no counter or badges take up space.
    if (quest.things.isEmpty()) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The counter reads home over found, for example "2/3" when two of three found things are
        // back.
        Text(
            "${quest.home}/${quest.found}",
            color = Rosetta.gold,
            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
        )
        Text(
            "HOME",
            color = Rosetta.mist,
            style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 2.sp),
            modifier = Modifier.padding(end = 6.dp),
        )
        // One badge is drawn per thing in list order; each is the thing's art in a 40 dp circle.
        for (thing in quest.things) {
            Box(contentAlignment = Alignment.TopStart) {
                // A returned thing gets a lime ring and drops to 55% opacity; an open one keeps a
                // gold ring at full opacity.
                AssetImage(
                    HouseholdSeed.thing(thing.character),
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .border(2.dp, if (thing.returned) Rosetta.lime else Rosetta.gold, CircleShape)
                        .graphicsLayer { alpha = if (thing.returned) 0.55f else 1f },
                )
                // The tick badge is aligned to the bottom-end corner of the box that holds the
                // thing's art.
                if (thing.returned) {
                    Text(
                        "✓",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(Rosetta.lime)
                            .padding(start = 4.dp),
                        color = Rosetta.night,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
        }
    }
}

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
 * done is checked first, so a step that is both done and current shows as Done; for example,
 * stepState(true, true) gives Done, and stepState(false, false) gives Later.
 */
private fun stepState(done: Boolean, now: Boolean): StepState =
    if (done) StepState.Done else if (now) StepState.Now else StepState.Later

/**
 * Builds the ordered steps from stage and quest data through one of two branches, study or room.
 * Both start with the photo step and end with "Done!", which is never the current step.
 */
internal fun stepsFor(q: Quest, name: String): List<Step> {
    val s = q.stage
    // A photo counts only when beforePhoto is set and the stage has moved past Ready and
    // AwaitingBefore; the first step is Now until then and Done after.
    val photo = q.beforePhoto != null && s != QuestStage.Ready && s != QuestStage.AwaitingBefore
    val out = mutableListOf<Step>()

    // Study quests return from this branch, so none of the room steps below apply to them.
    if (q.isStudy) {
        val h = q.homework
        out += Step("${if (photo) "Got " else "Waiting for "}$name's homework photo", false, stepState(photo, !photo))
        // This step is Done once homework results exist and Now only during Scanning. For example,
        // five items with four right reads "Checked 5 answers: 4 right".
        out += Step(
            if (h != null) "Checked ${h.items.size} answers: ${h.right} right" else "Reading every answer",
            true, stepState(h != null, s == QuestStage.Scanning)
        )
        // This row is added only when some item was checked by "math", and it is always shown as
        // Done.
        if (h?.items?.any { it.checkedBy == "math" } == true) {
            out += Step("Double-checked the maths", true, StepState.Done)
        }
        // No practice row appears until homework exists. With any wrong item, the practice step is
        // Done once practice items exist, and Now while there are none and the stage is not Done.
        if (h != null) {
            if (h.items.any { !it.correct }) {
                out += Step("Made a practice round on what to fix", true,
                    stepState(q.practice.isNotEmpty(), q.practice.isEmpty() && s != QuestStage.Done))
            } else {
                out += Step("All right! No practice needed", false, StepState.Done)
            }
        }
        if (q.practice.isNotEmpty()) {
            // All answers count as in once there are at least as many answers as practice items.
            // For example, 2 answers for 4 items reads "Practice: 2 of 4 answered" and stays not
            // done. That step is Now only during Practising.
            val allIn = q.answers.size >= q.practice.size
            val label = if (allIn) "Practice: ${q.practiceRight} of ${q.practice.size} right"
                        else "Practice: ${q.answers.size} of ${q.practice.size} answered"
            out += Step(label, false, stepState(allIn, s == QuestStage.Practising))
        }
        // The grown-up step appears when the quest needs a parent or is in Checking right now. It
        // is Now during Checking and Done at Done.
        if (q.needsParent || s == QuestStage.Checking) {
            out += Step("Mom or Dad takes a look", false, stepState(s == QuestStage.Done, s == QuestStage.Checking))
        }
        out += Step("Done!", false, stepState(s == QuestStage.Done, false))
        return out
    }

    // Room quest
    val tidy = s == QuestStage.Done && q.things.isEmpty()
    // The stages after tidying: Verifying, Partial, Done and Checking. They mark the put-back step
    // as Done.
    val past = s == QuestStage.Verifying || s == QuestStage.Partial || s == QuestStage.Done || s == QuestStage.Checking

    // The photo step matches the study branch but names the room photo.
    out += Step("${if (photo) "Got " else "Waiting for "}$name's room photo", false, stepState(photo, !photo))
    // Tidy is checked first, so a Done quest with no things reads as already tidy rather than as
    // still looking.
    when {
        tidy -> out += Step("The room already looks tidy!", true, StepState.Done)
        // With found equal to 1, this reads "Found 1 thing out of place"; with any other count it
        // uses the plural.
        q.things.isNotEmpty() -> out += Step("Found ${q.found} ${if (q.found == 1) "thing" else "things"} out of place",
            true, StepState.Done)
        else -> out += Step("Looking for things out of place", true,
            stepState(false, s == QuestStage.Scanning))
    }
    // A tidy room skips the put-back, compare and count steps and goes straight to the optional
    // parent step and "Done!".
    if (!tidy) {
        // Put-back is Now during Found and AwaitingAfter. For example, at Partial with 2 of 3
        // home, the list is: photo, found and put-back Done, compare Done, "2 of 3 back home.
        // Almost!" Now, then "Done!" Later.
        out += Step("Put them back where they belong", false, stepState(past, s == QuestStage.Found || s == QuestStage.AwaitingAfter))
        // Comparing is Now only during Verifying and Done from Partial, Done or Checking.
        out += Step("Comparing the before and after photos", true,
            stepState(s == QuestStage.Partial || s == QuestStage.Done || s == QuestStage.Checking, s == QuestStage.Verifying))
        if (s == QuestStage.Partial) out += Step("${q.home} of ${q.found} back home. Almost!", false, StepState.Now)
        // The all-home row appears only at Done with at least one found thing.
        if (s == QuestStage.Done && q.found > 0) out += Step("All ${q.found} back home", false, StepState.Done)
    }
    if (q.needsParent || s == QuestStage.Checking) {
        out += Step("Mom or Dad takes a look", false, stepState(s == QuestStage.Done, s == QuestStage.Checking))
    }
    out += Step("Done!", false, stepState(s == QuestStage.Done, false))
    return out
}

// Hint line that tells the child what to do next, with a pulsing dot beside it.
@Composable
internal fun NextStepHint(quest: Quest, name: String) {
    // The when covers every stage with no else. Checked, Practising and Done get empty text; the
    // screen hides the hint at Done, but the other two still show a bar holding only the pulsing
    // dot.
    val text = when (quest.stage) {
        QuestStage.Ready, QuestStage.AwaitingBefore -> "Waiting for $name's photo…"
        QuestStage.Scanning -> "✦ Rosetta is looking at the room…"
        QuestStage.Found, QuestStage.AwaitingAfter ->
            "Put them back, then snap the room again."
        QuestStage.Verifying -> "✦ Rosetta is comparing your two photos…"
        QuestStage.Partial -> "Almost! Snap again when the last ones are back."
        QuestStage.Checking -> "Waiting for Mom or Dad to take a look…"
        QuestStage.Checked, QuestStage.Practising,
        QuestStage.Done -> ""
    }
    // The dot's alpha moves between 0.4 and 1 over 800 ms each way.
    val pulse = rememberInfiniteTransition(label = "dots")
    val dots by pulse.animateFloat(
        0.4f, 1f,
        infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "d",
    )
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(Color(0x991A2547))
            .border(1.dp, Color.White.copy(0.10f), RoundedCornerShape(50))
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // copy(dots) sets only the alpha of the sky colour, so the dot fades without changing hue.
        Box(Modifier.size(10.dp).clip(CircleShape).background(Rosetta.sky.copy(dots)))
        Spacer(Modifier.width(12.dp))
        Text(text, color = Rosetta.cream, style = MaterialTheme.typography.titleMedium)
    }
}

// Animated label text; a blank label shows an ellipsis.
internal val questLabelContent: @Composable (AnimatedContentScope.(String) -> Unit) = { target ->
        val label = target.ifBlank { "…" }
        Text(
            label, color = Rosetta.cream,
            maxLines = 2,
            style = MaterialTheme.typography.headlineSmall.copy(
                fontSize = 19.sp,
                lineHeight = 25.sp,
                fontStyle = FontStyle.Italic,
            ),
        )
    }
