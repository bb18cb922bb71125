package app.rosetta.tv.ui.habit

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontStyle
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
import app.rosetta.tv.ui.common.QrCode
import app.rosetta.tv.ui.kit.AvatarRing
import app.rosetta.tv.ui.kit.ButtonTone
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.kit.Pill
import app.rosetta.tv.ui.kit.RosettaButton
import app.rosetta.tv.ui.kit.Sfx
import app.rosetta.tv.ui.quest.KeeperCard
import app.rosetta.tv.ui.reward.money
import app.rosetta.tv.ui.theme.Rosetta

/**
 * A child's daily habit screen: the task and its status on the left, the phone
 * pairing QR and the claim button on the right, over a radial gradient.
 *
 * [QuestStage] drives the status banner, the border colour and the claim button.
 */
@Composable
fun HabitScreen(household: Household, quest: Quest, joinUrl: String, onClaim: () -> Unit) {
    val kid = household.kid(quest.kidId)
    // Habit ids are matched by the quest id prefix "h_<id>_"; the first habit in list order wins.
    // With no match, habit is null, and the money pill, streak and icon fallback all handle that.
    val habit = household.habits.find { quest.id.startsWith("h_${it.id}_") }

    val claimFocus = remember { FocusRequester() }
    val rootFocus = remember { FocusRequester() }
    // Keyed on stage, so this reruns only when the stage changes. The chime plays on each change
    // into Done, and also on first entry if the quest is already Done.
    LaunchedEffect(quest.stage) {
        // One short completion chime the moment the habit turns to done.
        if (quest.stage == QuestStage.Done) Sfx.play(Sfx.Reward)
        // requestFocus throws if its requester is not attached to a focus target. runCatching
        // keeps a failed focus move from ending the effect. When Done, focus goes to the claim
        // button; otherwise it goes to the root Box, so the D-pad always has a target.
        runCatching { if (quest.stage == QuestStage.Done) claimFocus.requestFocus() else rootFocus.requestFocus() }
    }

    // focusRequester must come before focusable, because a requester binds to the next focus
    // target down the modifier chain.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(Color(0xFF16224A), Rosetta.night), radius = 1500f))
            .focusRequester(rootFocus)
            .focusable(),
    ) {
        Column(
            Modifier.fillMaxSize().padding(start = 44.dp, top = 26.dp, end = 40.dp, bottom = 24.dp),
        ) {
            // ── header: who + what + the habit's promise ─────────────────────
            Row(verticalAlignment = Alignment.CenterVertically) {
                val av = HouseholdSeed.avatar(kid.avatar)
                AvatarRing(av, kid.levelProgress, 56.dp, level = kid.level)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "${kid.name.uppercase()} · DAILY TASK",
                        color = Rosetta.gold,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 2.sp),
                    )
                    Text(quest.title, color = Rosetta.cream, style = MaterialTheme.typography.displaySmall.copy(fontSize = 30.sp))
                }
                // The coin pill always shows, even when the reward is 0. The money pill beside it
                // shows only when a habit is found and its money is above 0.
                Pill("+${quest.coinReward} COINS", Rosetta.gold)
                if (habit != null && habit.money > 0) {
                    Spacer(Modifier.width(8.dp))
                    Pill("+${money(household.currency, habit.money)}", Rosetta.lime)
                }
                // Defaults to 0 when there is no habit or no entry for this kid, and the pill is
                // hidden at 0. For example, 1 gives "🔥 1 DAY" and 3 gives "🔥 3 DAYS".
                val streak = habit?.streaks?.get(kid.id) ?: 0
                if (streak > 0) {
                    Spacer(Modifier.width(8.dp))
                    Pill("🔥 $streak ${if (streak == 1) "DAY" else "DAYS"}", Rosetta.ember)
                }
            }
            Spacer(Modifier.height(20.dp))

            // ── body: the task card (left) + the pair/completion panel (right) ─
            Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    // The task card: what to do, how to prove it, and the status banner,
                    // all on one surface so it reads as one card, not a stack.
                    Glass(
                        Modifier.fillMaxWidth().weight(1f),
                        radius = 26.dp,
                        // Half-gold border while waiting, lime once it's done.
                        tint = if (quest.stage == QuestStage.Done) Rosetta.lime else Rosetta.gold.copy(alpha = 0.5f),
                    ) {
                        Column(Modifier.fillMaxSize().padding(28.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Quest icon first, then the habit's icon, then ✅ when both are
                                // blank or there is no habit.
                                Text(quest.icon.ifBlank { habit?.icon?.ifBlank { "✅" } ?: "✅" }, fontSize = 72.sp)
                                Spacer(Modifier.width(22.dp))
                                Column {
                                    Text(
                                        quest.title,
                                        color = Rosetta.cream,
                                        style = MaterialTheme.typography.headlineLarge.copy(fontWeight = FontWeight.Bold),
                                    )
                                    // The clean screen (F8) hides the hint.
                                    if (!NarrationSettings.cleanScreen(LocalContext.current)) Text(howTo(quest.proof), color = Rosetta.mist, style = MaterialTheme.typography.titleMedium)
                                }
                            }
                            Spacer(Modifier.height(22.dp))
                            Status(quest, kid.name)
                        }
                    }
                    // The Keeper's line, when there is one.
                    if (quest.keeperLine.isNotBlank()) {
                        Spacer(Modifier.height(14.dp))
                        KeeperCard(quest.keeperLine)
                    }
                }

                Spacer(Modifier.width(20.dp))

                // Right column, fixed width: the phone pair + the claim action.
                Column(Modifier.width(380.dp).fillMaxHeight()) {
                    // The pair code as a Glass sub-card: the QR is the hero
                    Glass(Modifier.fillMaxWidth().weight(1f), radius = 24.dp) {
                        Column(
                            Modifier.fillMaxSize().padding(24.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            val pulse = rememberInfiniteTransition("qr")
                            // The scale swings from 0.95 to 1.04 over 900 ms and back, a 1.8 s
                            // cycle. It is applied in graphicsLayer, so the pulse changes only
                            // drawing and never the layout size.
                            val s by pulse.animateFloat(0.95f, 1.04f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "s")
                            // The white backing with 10 dp padding keeps a light margin around the
                            // code, whatever surface sits behind the card.
                            Box(
                                Modifier
                                    .graphicsLayer { scaleX = s; scaleY = s }
                                    .clip(RoundedCornerShape(18.dp))
                                    .background(Color.White)
                                    .padding(10.dp),
                            ) { QrCode(joinUrl, Modifier.size(170.dp)) }
                            Spacer(Modifier.height(16.dp))
                            Text("📱  ${kid.name}, check in on your phone", color = Rosetta.cream, style = MaterialTheme.typography.titleLarge)
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "CODE  ${household.pairingCode}",
                                color = Rosetta.gold,
                                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold, letterSpacing = 4.sp),
                            )
                            // Voice and note check-ins get a hint that they are kept as a memory.
                            if (quest.proof == "voice" || quest.proof == "note") {
                                Spacer(Modifier.height(10.dp))
                                Text("Saved as a memory Mom and Dad can look back on.", color = Rosetta.mist, fontSize = 13.sp)
                            }
                        }
                    }

                    Spacer(Modifier.height(14.dp))
                    // Claim button, shown once the habit is done
                    AnimatedVisibility(
                        quest.stage == QuestStage.Done,
                        enter = fadeIn() + scaleIn(initialScale = 0.8f),
                    ) {
                        RosettaButton(
                            "Claim rewards",
                            onClaim,
                            Modifier.focusRequester(claimFocus).fillMaxWidth(),
                            emoji = "🎁",
                            sub = "+${quest.coinReward} coins" +
                                if (habit != null && habit.money > 0) " · ${money(household.currency, habit.money)}" else "",
                            tone = ButtonTone.Lime,
                            large = true,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The child-facing hint, phrased for this habit's own proof.
 */
private fun howTo(proof: String): String = when (proof) {
    "photo" -> "Snap a photo of it on your phone."
    "voice" -> "Tell Rosetta about it in a voice note on your phone."
    "note" -> "Write a short note about it on your phone."
    else -> "Tick it on your phone when it's done."
}

/**
 * The habit's current state as one stage-driven banner: done, AI checking,
 * waiting on a parent, rejected by the AI, or waiting for the child.
 */
@Composable
private fun Status(q: Quest, name: String) {
    // The label comes from checkinKind, the kind actually sent, while the banner text above uses
    // proof, the kind asked for.
    val what = when (q.checkinKind) {
        "photo" -> "photo"; "voice" -> "voice note"; "note" -> "note"; else -> "check-in"
    }
    when {
        // The order of these branches matters. Done wins first, then Checking split by
        // needsParent, and only after that a non-blank whatISee.
        q.stage == QuestStage.Done ->
            Banner("✓", "Done!", Rosetta.lime) {
                if (q.checkin.isNotBlank())
                    // Voice and photo check-ins get the gold ✦ label; notes and other kinds get
                    // the plain mist one.
                    Quote(q.checkin, q.checkinKind == "voice" || q.checkinKind == "photo", "From $name's $what")
            }
        // AI review: Checking without needsParent. A parent review is Checking with needsParent
        // and falls to the next branch.
        q.stage == QuestStage.Checking && !q.needsParent ->
            Banner("✦", if (q.proof == "photo") "Rosetta is looking at the photo…" else "Rosetta is listening…", Rosetta.gold) { Dots() }
        q.stage == QuestStage.Checking ->
            Banner("⏳", "Waiting for Mom or Dad to check", Rosetta.sky) {
                if (q.checkin.isNotBlank())
                    Quote(q.checkin, q.checkinKind == "voice" || q.checkinKind == "photo", "From $name's $what")
            }
        // Rejected by the AI: show what it noticed instead of a plain "waiting for".
        q.whatISee.isNotBlank() ->
            Banner("✦", "That didn't look like ${q.title.lowercase()} yet", Rosetta.rose) {
                // Reached only when the stage is neither Done nor Checking, so whatISee is never
                // shown beside a finished or in-review quest.
                Quote(q.whatISee, true, "What the AI noticed")
                Spacer(Modifier.height(6.dp))
                Text("Try again on your phone when it's done.", color = Rosetta.cream, fontSize = 15.sp)
            }
        else ->
            Banner("•", "Waiting for $name", Rosetta.mist) { WaitPulse() }
    }
}

@Composable
private fun Banner(icon: String, title: String, color: Color, body: @Composable () -> Unit) {
    // clip and border share one shape, so the tint and the outline have the same rounded corners.
    // padding comes last, so the body sits inside the border.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(color.copy(alpha = 0.10f))
            .border(1.dp, color.copy(alpha = 0.5f), RoundedCornerShape(18.dp))
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(34.dp).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
                Text(icon, color = Rosetta.night, fontSize = 17.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.width(12.dp))
            Text(title, color = color, style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
        }
        Spacer(Modifier.height(12.dp))
        body()
    }
}

/** A check-in or the AI's read, under a label - clamped to 4 lines. */
@Composable
private fun Quote(text: String, ai: Boolean, label: String) {
    Text(
        (if (ai) "✦ " else "") + label,
        color = if (ai) Rosetta.gold else Rosetta.mist,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
    // Long text is cut at 4 lines with the default overflow, so the banner keeps a bounded height.
    Text(
        "“$text”",
        color = Rosetta.cream,
        style = MaterialTheme.typography.titleLarge.copy(fontStyle = FontStyle.Italic, lineHeight = 28.sp),
        maxLines = 4,
    )
}

/** Three gold dots lit in turn while Rosetta checks the check-in. */
@Composable
private fun Dots() {
    val t = rememberInfiniteTransition("dots")
    // One sweep over the three dots every 1.2 s; the dot under the sweep is lit, the others dim.
    val p by t.animateFloat(0f, 3f, infiniteRepeatable(tween(1200, easing = LinearEasing)), label = "p")
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        repeat(3) { i ->
            Box(Modifier.size(14.dp).graphicsLayer { alpha = if (p.toInt() == i) 1f else 0.3f }.clip(CircleShape).background(Rosetta.gold))
        }
    }
}

/** A mist dot that breathes while the habit waits for the child. */
@Composable
private fun WaitPulse() {
    val t = rememberInfiniteTransition("wait")
    // Fades and swells together from 0.3 to 1 over 1 s and back, drawn in graphicsLayer so the
    // layout size stays fixed.
    val a by t.animateFloat(0.3f, 1f, infiniteRepeatable(tween(1000), RepeatMode.Reverse), label = "a")
    Box(Modifier.size(16.dp).graphicsLayer { alpha = a; scaleX = a; scaleY = a }.clip(CircleShape).background(Rosetta.mist))
}
