package app.rosetta.tv.ui.home

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Household0
import app.rosetta.tv.data.ItemKind
import app.rosetta.tv.data.Quest
import app.rosetta.tv.data.QuestStage
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.kit.ButtonTone
import app.rosetta.tv.ui.kit.RosettaButton
import app.rosetta.tv.ui.theme.Rosetta

// Home screen: the house scene with a pin per kid for each room with open quests,
// the header with player cards, the quest board, the TV portal, the action
// buttons and the phone pairing code.
@Composable
public fun HomeScreen(
    household: Household,
    onOpenQuest: (Quest) -> Unit,
    onTab: (HomeTab) -> Unit,
    onRequestTv: () -> Unit = {},
    onWatch: (WatchApp) -> Unit = {},
    onKid: (String) -> Unit = {},
    onParents: () -> Unit = {},
) {
    val quests = household.quests.let {
        // Booleans sort false first, so open quests come before done ones, must-do before
        // optional, and non-habits before habits, then by kid id. The sort is stable, so ties keep
        // their household order.
        it.sortedWith(compareBy({ q -> q.stage == QuestStage.Done }, { q -> !q.mustDo }, { q -> q.isHabit }, { q -> q.kidId }))
    }
    val focused = remember { mutableStateOf<Quest?>(null) }
    val first = remember { FocusRequester() }
    // requestFocus throws if the requester is attached to nothing, as when there are no quests;
    // runCatching makes that a no-op.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    // Focusing a quest zooms the camera onto its room and darkens the rest.
    val targetRoom = focused.value?.let { roomRect(household, it) }
    // All six animations share this spec, so zoom, pan, spotlight and darkening move together.
    val spec = tween<Float>(900, easing = FastOutSlowInEasing)
    val zoom = animateFloatAsState(if (targetRoom != null) 1.14f else 1f, spec, label = "zoom")
    // Anchor is the screen fraction where the camera's target lands: the focused room's centre, or
    // scene point (0.545, 0.55) when nothing is focused.
    val anchorSX = if (targetRoom != null) 0.63f else 0.64f
    val anchorSY = if (targetRoom != null) 0.50f else 0.52f
    // The layer scales about its centre, so scene fraction c lands at 0.5 + (c - 0.5) * zoom +
    // pan; solving for pan puts c on the anchor. Unfocused: 0.64 - 0.5 - 0.045 = 0.095 of the
    // width. A room at cx 0.7: 0.13 - 0.2 * 1.14 = -0.098. The factor must match the zoom target
    // above; mid-animation the fit is approximate.
    val panX = animateFloatAsState(anchorSX - 0.5f - ((targetRoom?.cx ?: 0.545f) - 0.5f) * (if (targetRoom != null) 1.14f else 1f), spec, label = "px")
    // Unfocused: 0.52 - 0.5 - 0.05 = -0.03 of the height.
    val panY = animateFloatAsState(anchorSY - 0.5f - ((targetRoom?.cy ?: 0.550f) - 0.5f) * (if (targetRoom != null) 1.14f else 1f), spec, label = "py")
    // The spotlight lives inside the transformed layer, so it takes the room's scene fractions,
    // not screen ones.
    val spotX = animateFloatAsState(targetRoom?.cx ?: 0.5f, spec, label = "sx")
    val spotY = animateFloatAsState(targetRoom?.cy ?: 0.5f, spec, label = "sy")
    val dark = animateFloatAsState(if (targetRoom != null) 0.55f else 0f, spec, label = "dk")
    Box(Modifier.fillMaxSize().background(Rosetta.night)) {
        // The house scene; zoom and pan follow the focused quest.
        Box(Modifier.fillMaxSize().graphicsLayer {
            scaleX = zoom.value; scaleY = zoom.value
            translationX = panX.value * size.width; translationY = panY.value * size.height
        }) {
            LivingHouse()
            // Decor the family owns, placed at its spot in the 1440x810 scene.
            household.shop.filter { it.kind == ItemKind.Decor && household.decor.contains(it.id) }.forEach { item ->
                val spot = item.spot!!
                // Every owned Decor item must have a spot; a null spot throws. Spot edges are
                // fractions of the 1440x810 dp scene, so l = 0.5 gives 720 dp.
                AssetImage(Household0.item(item.asset + "_cut"),
                    Modifier.offset((spot.l * 1440).dp, (spot.t * 810).dp)
                        .size(((spot.r - spot.l) * 1440).dp, ((spot.b - spot.t) * 810).dp),
                    ContentScale.Fit)
            }
            Residents(household)
            // Drawn after decor and residents so the darkening covers them, and before the pins so
            // pins stay bright.
            Canvas(Modifier.fillMaxSize()) {
                // Clear out to 45% of a radius of 0.20 of the width, dark at the radius; the
                // clamped edge colour darkens everything beyond.
                if (dark.value > 0f) drawRect(Brush.radialGradient(
                    0f to Color.Transparent, 0.45f to Color.Transparent, 1f to Rosetta.night.copy(alpha = dark.value),
                    center = Offset(spotX.value * size.width, spotY.value * size.height),
                    radius = size.width * 0.20f))
            }
            // Done quests get no pin.
            val placed = quests.filter { it.stage != QuestStage.Done }
            for ((room, roomQuests) in placed.groupBy { roomRect(household, it) }) {
                val byKid = roomQuests.groupBy { it.kidId }.entries.toList()
                byKid.forEachIndexed { i, (kidId, kidQuests) ->
                    val active = kidQuests.firstOrNull { it.id == focused.value?.id }
                    // Pins spread 0.05 apart around the room centre: three kids give -0.05, 0,
                    // 0.05; two give -0.025, 0.025. The pin shows the focused quest if it is this
                    // kid's, else the kid's first in board order.
                    RoomPin(household.kid(kidId), room, 0.05f * (i - (byKid.size - 1) / 2f),
                        i, active != null, active ?: kidQuests.first(), kidQuests.size)
                }
            }
        }
        // A few stars over the scene.
        Sparkles()

        // Darken the left behind the board text, and the top and bottom edges.
        Box(Modifier.fillMaxHeight().width(560.dp).background(Brush.horizontalGradient(
            0f to Rosetta.night.copy(alpha = .97f), 0.60f to Rosetta.night.copy(alpha = .80f), 1f to Color.Transparent)))
        Box(Modifier.fillMaxWidth().height(140.dp).background(Brush.verticalGradient(listOf(
            Rosetta.night.copy(alpha = .92f), Color.Transparent))))
        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(150.dp).background(Brush.verticalGradient(listOf(
            Color.Transparent, Rosetta.night.copy(alpha = .95f)))))

        // Header: title, player cards and the parents button.
        Row(Modifier.fillMaxWidth().padding(start = 36.dp, top = 20.dp, end = 32.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text("ROSETTA", color = Rosetta.gold, fontSize = 30.sp,
                    fontFamily = FontFamily.Serif, letterSpacing = 8.sp)
                // "The X family" becomes "Tonight at the Xs'"; a name without that prefix or
                // suffix is used as is.
                Text("Tonight at the " + household.name.removePrefix("The ").removeSuffix(" family") + "s'",
                    color = Rosetta.cream.copy(alpha = .8f), fontSize = 15.sp)
            }
            Spacer(Modifier.weight(1f))
            household.kids.forEach { kid ->
                PlayerCard(kid, household, Modifier.padding(start = 12.dp)) { openKid(onKid, kid) }
            }
            Spacer(Modifier.width(16.dp)); ParentsButton(household.parents, onParents)
        }

        // The quest board.
        Column(Modifier.padding(start = 30.dp, top = 112.dp, bottom = 96.dp).width(420.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.Top) {
            Row(Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("⚔️  QUEST BOARD", color = Rosetta.gold, fontSize = 15.sp,
                    fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                Spacer(Modifier.weight(1f))
                Text("${quests.count { it.stage == QuestStage.Done }} of ${quests.size} done",
                    color = Rosetta.mist, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            if (quests.isEmpty()) Text("No quests yet today. Mom or Dad can add some from their phone.",
                color = Rosetta.mist, fontSize = 16.sp, modifier = Modifier.padding(8.dp))
            LazyColumn(contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Quest ids must be unique; LazyColumn rejects duplicate keys.
                items(quests.size, key = { quests[it].id }) { i -> questItem(quests, household, first, onOpenQuest, focused, i) }
            }
        }

        // The TV portal, bottom-right; choosing it clears the focused quest.
        Column(Modifier.align(Alignment.BottomEnd).padding(bottom = 96.dp, end = 32.dp).width(400.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Clearing the focus zooms the camera back out and lifts the darkening.
            TvPortal(household, onRequestTv, onWatch) { focused.value = null }
        }

        // Bottom-left: quiz, family goal, shop, squad, streaks and progress.
        Row(Modifier.align(Alignment.BottomStart).padding(start = 36.dp, bottom = 22.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            val qz = household.quiz
            val quizSub = when {
                // No quiz yet; the label offers to start one.
                qz == null -> "8 questions · play now"
                qz.done -> "${qz.lit} of ${qz.goal} right"
                else -> "on now · ${qz.answers.size}/${qz.goal}"
            }
            RosettaButton("Quiz Night", { openQuestTab(onTab, focused) }, emoji = "🧠", sub = quizSub, tone = ButtonTone.Gold)
            RosettaButton("Family Goal", { onTab(HomeTab.Stone) }, emoji = "⭐", sub = "${household.glyphsEarned} of ${household.glyphs.size} stars → 🍿", tone = ButtonTone.Glass)
            RosettaButton("Treasure", { onTab(HomeTab.Shop) }, emoji = "🎁", sub = "shop · wish list", tone = ButtonTone.Glass)
            RosettaButton("Squad", { onTab(HomeTab.Codex) }, emoji = "🧦", sub = "${household.codex.count { it.discovered }} of ${household.codex.size}", tone = ButtonTone.Glass)
            RosettaButton("Streaks", { onTab(HomeTab.Passport) }, emoji = "🔥", sub = "${household.stamps.count { it.earnedOn != null }} stamps", tone = ButtonTone.Glass)
            RosettaButton("Progress", { onTab(HomeTab.Growth) }, emoji = "📈", sub = "for parents", tone = ButtonTone.Glass)
        }

        // Live badge and the phone pairing code, bottom-right below the portal.
        Row(modifier = Modifier.align(Alignment.BottomEnd).padding(end = 32.dp, bottom = 34.dp), verticalAlignment = Alignment.CenterVertically) {
            AiBadge(household.live)
            Spacer(Modifier.width(10.dp))
            Text("Phone code ", color = Rosetta.mist, fontSize = 14.sp)
            Text(household.pairingCode, color = Rosetta.gold, fontSize = 18.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
        }
    }
}
