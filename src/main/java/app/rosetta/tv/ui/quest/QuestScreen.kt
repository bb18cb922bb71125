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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Household0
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

private val PhotoW = 520.dp
/**
 * 520dp × 0.55813956 ≈ 290.2dp, so the photo panel is about 520 × 290dp.
 */
private val PhotoH = PhotoW * 0.55813956f

@Composable
fun QuestScreen(
    household: Household, quest: Quest,
    // Passed to the join panel shown while there is no photo to display.
    joinUrl: String,
    onClaim: () -> Unit,
    /** Invoked when MENU is pressed on this screen. */
    onDevPhone: () -> Unit,
) {
    val kid = household.kid(quest.kidId)
    val room = household.room(quest.roomId)
    // remember keeps the same requester across recompositions, so the effect targets the node this
    // Box is bound to.
    val root = remember { FocusRequester() }
    val claim = remember { FocusRequester() }
    // Keyed on the stage, so a sound plays once per stage change, not on every recomposition.
    // runCatching drops the focus request if its target is not attached yet, such as the claim
    // button before AnimatedVisibility composes it.
    LaunchedEffect(quest.stage) {
        when (quest.stage) {
            QuestStage.Found -> Sfx.play(2)
            QuestStage.Partial -> Sfx.play(3)
            QuestStage.Done -> Sfx.play(4)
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
    // A preview handler runs before focused descendants, so MENU reaches onDevPhone even while the
    // claim button has focus. Only the key-down is consumed; the matching key-up passes through.
    Box(
        Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF16224A), Rosetta.night), radius = 1500f))
            .focusRequester(root).focusable().onPreviewKeyEvent(onKey),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.fillMaxSize().padding(start = 36.dp, end = 30.dp, top = 22.dp, bottom = 20.dp),
        ) {
            // quest header
            Row(verticalAlignment = Alignment.CenterVertically) {
                val avatar = Household0.avatar(kid.avatar)
                AvatarRing(
                    avatar, kid.levelProgress, 56.dp,
                    level = kid.level,
                )
                Spacer(Modifier.width(14.dp))
                // The weight gives the names and title all the width left over, keeping the pills
                // against the right edge.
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
                Pill(stageLabel(quest.stage), Rosetta.sky, true)
            }

            Spacer(Modifier.height(14.dp))

            // The weight makes this row fill the height below the header, which lets the spacer in
            // the right column reach the bottom.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                // === LEFT: photo panel + keeper line ===
                Column(Modifier.width(PhotoW)) {
                    Box(
                        Modifier.size(PhotoW, PhotoH).clip(RoundedCornerShape(22.dp))
                            .border(2.dp, Brush.linearGradient(listOf(Rosetta.gold.copy(alpha = 0.7f), Color.White.copy(alpha = 0.1f))), RoundedCornerShape(22.dp))
                            .background(Color(0xFF0E1630)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        val photo = photoFor(quest)
                        // The content changes only when photoFor returns a value that is not equal
                        // to the last one. The new photo fades in over 500ms while the old one
                        // fades out over 350ms, and null shows the join panel.
                        AnimatedContent(
                            targetState = photo,
                            transitionSpec = {
                                fadeIn(tween(500)) togetherWith fadeOut(tween(350))
                            },
                            label = "ph",
                        ) { p ->
                            if (p == null) {
                                JoinPanel(household.pairingCode, kid.name, joinUrl)
                            } else {
                                FittedPhoto(
                                    p,
                                    Modifier.fillMaxSize(),
                                ) {
                                    // Detection boxes over the photo, each labelled
                                    // with its thing's art; busy while Partial.
                                    if (quest.stage in setOf(QuestStage.Found, QuestStage.AwaitingAfter, QuestStage.Partial)) {
                                        // Each detection id comes from a thing in quest.things, so
                                        // the label lookup below always finds a match. If two
                                        // things share an id, both labels use the first thing's
                                        // art.
                                        VisionOverlay(
                                            quest.things.map { t ->
                                                Detection(
                                                    id = t.id, l = t.box.l, t = t.box.t, r = t.box.r, b = t.box.b,
                                                    check = t.returned,
                                                )
                                            },
                                            Modifier.fillMaxSize(),
                                            quest.stage == QuestStage.Partial,
                                            VisionOverlayStyle(
                                                color = Rosetta.gold, fill = Rosetta.gold.copy(alpha = 0.08f),
                                                labelSize = 44.dp,
                                            ),
                                        ) { d -> AssetImage(Household0.thing(quest.things.first { it.id == d.id }.character), Modifier.fillMaxSize()) }
                                    }
                                }
                            }
                        }
                        // These are drawn after the photo in the same clipped Box, so they sit on
                        // top of it inside the rounded corners.
                        if (quest.working) ScanSweep()
                        if (quest.stage == QuestStage.Done) DoneBurst()
                    }
                    Spacer(Modifier.height(12.dp))
                    KeeperCard(quest.keeperLine)
                }

                Spacer(Modifier.width(18.dp))

                // === RIGHT: AI steps, lost things and claim ===
                Column(Modifier.weight(1f)) {
                    AiSteps(quest, kid.name, Modifier)
                    Spacer(Modifier.height(16.dp))
                    LostThingsStrip(quest)
                    // This spacer takes the leftover height, pushing the claim button to the
                    // bottom of the column.
                    Spacer(Modifier.weight(1f))
                    AnimatedVisibility(quest.stage == QuestStage.Done, enter = fadeIn() + scaleIn(initialScale = 0.8f)) {
                        app.rosetta.tv.ui.kit.RetroButton(
                            onClaim,
                            Modifier.padding(2.dp).fillMaxWidth().focusRequester(claim),
                            size = app.rosetta.tv.ui.kit.RetroSize.Lg,
                        ) {
                            Text(
                                "COLLECT +${quest.xpReward} XP",
                                color = Rosetta.ink,
                                fontWeight = FontWeight.Black,
                                fontFamily = app.rosetta.tv.ui.kit.Retro.Fonts.display(),
                                fontSize = 17.sp,
                            )
                        }
                    }
                    // This hint is shown only before Done, and the claim button only at Done, so
                    // the two never appear together.
                    if (quest.stage != QuestStage.Done) NextStepHint(quest, kid.name)
                }
            }
        }
    }
}
