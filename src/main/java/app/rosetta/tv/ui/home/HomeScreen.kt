/*
 * Draws the television home screen: a house scene, a quest board, per-kid player cards, a TV-time
 * portal and a row of navigation buttons, all fed from a single Household value. A single
 * remembered focused-quest state ties the parts together. Focusing a board row stores its quest.
 * The scene then animates zoom, pan and a radial darkening toward that quest's room, and a pin
 * over that room switches to its focused look. Quiz Night clears the focused quest, which eases
 * the camera back out. The scene is laid out on a normalized stage, scaled by CANVAS_WIDTH_DP
 * across and 810 dp down, and rooms, decor, residents and pins all use that mapping.
 */
package app.rosetta.tv.ui.home

import android.net.Uri
import android.view.TextureView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Text
import app.rosetta.tv.data.Habit
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.HouseholdSeed
import app.rosetta.tv.data.ItemKind
import app.rosetta.tv.data.Kid
import app.rosetta.tv.data.NormRect
import app.rosetta.tv.data.Parent
import app.rosetta.tv.data.Quest
import app.rosetta.tv.data.QuestStage
import app.rosetta.tv.data.TvTime
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.kit.AvatarRing
import app.rosetta.tv.ui.kit.ButtonTone
import app.rosetta.tv.ui.kit.FocusCard
import app.rosetta.tv.ui.kit.Model3D
import app.rosetta.tv.ui.kit.RosettaButton
import app.rosetta.tv.ui.kit.Sfx
import app.rosetta.tv.ui.theme.CANVAS_WIDTH_DP
import app.rosetta.tv.ui.theme.Rosetta
import java.util.Locale
import kotlin.math.sin

/**
 * Habits that sound like chores in a kid's own room land in that room;
 * every other habit lands in the living room.
 */
private fun roomRect(h: Household, q: Quest): NormRect {
    // A quest that is not a habit goes to the room named by its roomId. A habit checks its
    // lower-cased title for the listed words as plain substrings. For example, "Make your bed"
    // contains "bed", so it goes to the room whose ownerId is the quest's kid if there is one. It
    // falls back to the living room when no such room exists or no word matches.
    if (!q.isHabit) return h.room(q.roomId).rect
    val t = q.title.lowercase(Locale.ROOT)
    val own = h.rooms.firstOrNull { it.ownerId == q.kidId }
    return if (own != null && ("bed" in t || "room" in t || "bag" in t || "teeth" in t)) own.rect
    else h.room("living").rect
}

/**
 * Paints the home art, then adds a muted looping video from the raw resource "home_world" when one
 * exists. The video layer stays invisible until the player reports that it is playing.
 */
@Composable
private fun BoxScope.LivingHouse() {
    val context = LocalContext.current
    // getIdentifier returns 0 when no such resource exists, and the check below relies on that.
    // The lookup is remembered, so it runs once per composition.
    val videoId = remember {
        context.resources.getIdentifier("home_world", "raw", context.packageName)
    }
    var livePlaying by remember { mutableStateOf(false) }

    // The still fills the box first; the silent video loop, if bundled,
    // is layered over it.
    AssetImage(
        HouseholdSeed.HOME_ART,
        Modifier.fillMaxSize(),
        ContentScale.FillBounds,
    )

    // Without a bundled video, the still image is all that gets drawn, and no player is built.
    if (videoId == 0) return

    // The player is built once and kept across recompositions. It is muted, it repeats the single
    // item forever, and it starts as soon as it is prepared.
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(
                MediaItem.fromUri(Uri.parse("android.resource://${context.packageName}/$videoId"))
            )
            repeatMode = Player.REPEAT_MODE_ALL
            volume = 0f
            prepare()
            playWhenReady = true
        }
    }

    // Keyed on the player, so the listener is attached once. On leaving composition the listener
    // is removed and the player released, so nothing may touch this player after dispose.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // This write recomposes the view below and flips its alpha between 0 and 1.
                livePlaying = isPlaying
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    // A bare TextureView: the layer's alpha hides the frames until playback
    // starts, so the still above keeps showing until motion exists.
    AndroidView(
        factory = { ctx ->
            TextureView(ctx).also { player.setVideoTextureView(it) }
        },
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = if (livePlaying) 1f else 0f },
    )
}

/** Drifting gold motes. */
@Composable
private fun Sparkles() {
    // One shared 14-second linear clock moves every mote. It restarts at 0 rather than reversing,
    // so the motes wrap around.
    val inf = rememberInfiniteTransition(label = "sp")
    val t by inf.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(14_000, easing = LinearEasing)),
        label = "t",
    )
    Canvas(Modifier.fillMaxSize()) {
        // Each index gets a fixed pseudo-random seed in [0,1). For example, i = 1 gives 7919 %
        // 1000 = 919, so the seed is 0.919.
        repeat(28) { i ->
            val seed = (i * 7919 % 1000) / 1000f
            // The horizontal position is kept within [0.35, 1.0) of the width. For i = 1 that is
            // (1.5623 + 0.037) % 0.65 + 0.35, which comes to about 0.649.
            val x = (seed * 1.7f + i * 0.037f) % 0.65f + 0.35f
            // Adding t and wrapping at 1 makes y climb as time passes. Because the centre uses 1 -
            // y, the motes rise up the screen and reappear at the bottom.
            val y = (seed + t) % 1f
            // The sine is mapped from [-1,1] to [0,1] and then scaled, so alpha twinkles between 0
            // and 0.55. The i term gives each mote its own phase.
            val alpha = ((sin((t * 12f + i) * 1.3f) * 0.5f) + 0.5f) * 0.55f
            // The radius cycles by i % 3 through 1.5, 2.3 and 3.1 dp.
            drawCircle(
                color = Rosetta.gold.copy(alpha = alpha),
                radius = 1.5.dp.toPx() + (i % 3) * 0.8.dp.toPx(),
                center = Offset(x * size.width, (1f - y) * size.height),
            )
        }
    }
}

// Home screen: the house scene with a pin per kid for each room with open quests,
// the header with player cards, the quest board, the TV portal, the action
// buttons and the phone pairing code.
@Composable
fun HomeScreen(
    household: Household,
    onOpenQuest: (Quest) -> Unit,
    onTab: (HomeTab) -> Unit,
    onRequestTv: () -> Unit = {},
    onWatch: (WatchApp) -> Unit = {},
    onKid: (String) -> Unit = {},
    onParents: () -> Unit = {},
) {
    // Boolean sort keys put false first. Open quests come before done ones, must-dos before the
    // rest, chores before habits, and then quests are ordered by kidId. Row 0 is therefore an open
    // must-do whenever one exists.
    val quests = household.quests.let {
        it.sortedWith(compareBy({ q -> q.stage == QuestStage.Done }, { q -> !q.mustDo }, { q -> q.isHabit }, { q -> q.kidId }))
    }
    // Shared focus state. QuestItem sets it on focus, openQuizTab clears it, and the camera, the
    // vignette and the room pins all read it.
    val focused = remember { mutableStateOf<Quest?>(null) }
    val first = remember { FocusRequester() }
    // When the board has no rows, the requester is never attached and requestFocus throws.
    // runCatching swallows that case.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    // Focusing a quest zooms the camera onto its room and darkens the rest.
    val targetRoom = focused.value?.let { roomRect(household, it) }
    val spec = tween<Float>(900, easing = FastOutSlowInEasing)
    // Every camera value shares the 900 ms ease, so zoom, pan and darkening arrive together.
    val zoom = animateFloatAsState(if (targetRoom != null) 1.14f else 1f, spec, label = "zoom")
    val anchorSX = if (targetRoom != null) 0.63f else 0.64f
    val anchorSY = if (targetRoom != null) 0.50f else 0.52f
    // The layer scales about its centre, so a point at cx lands at 0.5 + (cx − 0.5)·zoom. This pan
    // then moves it onto the anchor. Example: cx = 0.8 at zoom 1.14 gives 0.5 + 0.342, and a pan
    // of −0.212 brings it to 0.63. With no room, the default centre of 0.545 gives a pan of 0.095,
    // which shifts the whole scene slightly right.
    val panX = animateFloatAsState(anchorSX - 0.5f - ((targetRoom?.cx ?: 0.545f) - 0.5f) * (if (targetRoom != null) 1.14f else 1f), spec, label = "px")
    val panY = animateFloatAsState(anchorSY - 0.5f - ((targetRoom?.cy ?: 0.550f) - 0.5f) * (if (targetRoom != null) 1.14f else 1f), spec, label = "py")
    // These are the centre of the darkening spotlight, as fractions of the layer. They rest at
    // mid-screen when nothing is focused.
    val spotX = animateFloatAsState(targetRoom?.cx ?: 0.5f, spec, label = "sx")
    val spotY = animateFloatAsState(targetRoom?.cy ?: 0.5f, spec, label = "sy")
    // Darkness reaches 0.55 alpha while a quest is focused and fades back to 0 when focus clears.
    val dark = animateFloatAsState(if (targetRoom != null) 0.55f else 0f, spec, label = "dk")
    Box(Modifier.fillMaxSize().background(Rosetta.night)) {
        // The house scene; zoom and pan follow the focused quest.
        Box(Modifier.fillMaxSize().graphicsLayer {
            // The pan values are fractions, so they are multiplied by the layer's own pixel size
            // to give a translation.
            scaleX = zoom.value; scaleY = zoom.value
            translationX = panX.value * size.width; translationY = panY.value * size.height
        }) {
            LivingHouse()
            // Decor the family owns, placed at its spot in the 1440x810 scene.
            household.shop.filter { it.kind == ItemKind.Decor && household.decor.contains(it.id) }.forEach { item ->
                val spot = item.spot!!
                // The owned asset's "_cut" variant is placed by its normalized left and top and
                // sized by its normalized width and height on the stage.
                AssetImage(HouseholdSeed.item(item.asset + "_cut"),
                    Modifier.offset((spot.l * CANVAS_WIDTH_DP).dp, (spot.t * 810).dp)
                        .size(((spot.r - spot.l) * CANVAS_WIDTH_DP).dp, ((spot.b - spot.t) * 810).dp),
                    ContentScale.Fit)
            }
            // Residents are drawn after decor, so they sit on top. The darkening canvas comes next
            // and then the pins, which keeps the pins undimmed by the vignette.
            Residents(household)
            Canvas(Modifier.fillMaxSize()) {
                // The drawing is skipped entirely at zero darkness. The gradient stays clear out
                // to 45% of a radius of one-fifth of the width, then deepens to night. Past the
                // radius the clamped last colour covers the rest of the scene.
                if (dark.value > 0f) drawRect(Brush.radialGradient(
                    0f to Color.Transparent, 0.45f to Color.Transparent, 1f to Rosetta.night.copy(alpha = dark.value),
                    center = Offset(spotX.value * size.width, spotY.value * size.height),
                    radius = size.width * 0.20f))
            }
            // Done quests get no pin.
            val placed = quests.filter { it.stage != QuestStage.Done }
            // Open quests are grouped by the rect roomRect returns, so a chore and a habit that
            // both land in the living room share a group.
            for ((room, roomQuests) in placed.groupBy { roomRect(household, it) }) {
                // Each kid with quests in the room gets one pin.
                val byKid = roomQuests.groupBy { it.kidId }.entries.toList()
                byKid.forEachIndexed { i, (kidId, kidQuests) ->
                    val active = kidQuests.firstOrNull { it.id == focused.value?.id }
                    // The offset spreads the pins evenly around the room's centre. For three kids
                    // it is −0.05, 0 and +0.05, and for two it is ±0.025. The pin shows the kid's
                    // focused quest if there is one, otherwise the first in sort order, along with
                    // that kid's quest count here.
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
        // Top fade behind the header.
        Box(Modifier.fillMaxWidth().height(140.dp).background(Brush.verticalGradient(listOf(
            Rosetta.night.copy(alpha = .92f), Color.Transparent))))
        // Bottom fade behind the button row and the pairing code.
        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(150.dp).background(Brush.verticalGradient(listOf(
            Color.Transparent, Rosetta.night.copy(alpha = .95f)))))

        // Header: title, player cards and the parents button.
        Row(Modifier.fillMaxWidth().padding(start = 36.dp, top = 20.dp, end = 32.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text("ROSETTA", color = Rosetta.gold, fontSize = 30.sp,
                    fontFamily = FontFamily.Serif, letterSpacing = 8.sp)
                // The family name is trimmed into a plural possessive. For example, "The Stone
                // family" becomes "Tonight at the Stones'".
                Text("Tonight at the " + household.name.removePrefix("The ").removeSuffix(" family") + "s'",
                    color = Rosetta.cream.copy(alpha = .8f), fontSize = 15.sp)
            }
            Spacer(Modifier.weight(1f))
            // One card per kid, in household order.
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
                // The count covers every quest, both done and open.
                Text("${quests.count { it.stage == QuestStage.Done }} of ${quests.size} done",
                    color = Rosetta.mist, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            // The message shows in place of rows. The list below still composes, but it is empty.
            if (quests.isEmpty()) Text("No quests yet today. Mom or Dad can add some from their phone.",
                color = Rosetta.mist, fontSize = 16.sp, modifier = Modifier.padding(8.dp))
            LazyColumn(contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keys are quest ids, so a row keeps its identity and focus when re-sorting moves
                // it.
                items(quests.size, key = { quests[it].id }) { i -> QuestItem(quests, household, first, onOpenQuest, focused, i) }
            }
        }

        // The TV portal, bottom-right; choosing it clears the focused quest.
        Column(Modifier.align(Alignment.BottomEnd).padding(bottom = 96.dp, end = 32.dp).width(400.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            TvPortal(household, onRequestTv, onWatch) { focused.value = null }
        }

        // Bottom-left: quiz, family goal, shop, squad, streaks and progress.
        Row(Modifier.align(Alignment.BottomStart).padding(start = 36.dp, bottom = 22.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            val qz = household.quiz
            // Three states: no quiz yet, a finished quiz showing its score, or a quiz in progress
            // showing answers given out of the goal.
            val quizSub = when {
                qz == null -> "8 questions · play now"
                qz.done -> "${qz.lit} of ${qz.goal} right"
                else -> "on now · ${qz.answers.size}/${qz.goal}"
            }
            // Quiz Night goes through openQuizTab so that the focused quest is cleared first. The
            // other buttons switch tabs directly.
            RosettaButton("Quiz Night", { openQuizTab(onTab, focused) }, emoji = "🧠", sub = quizSub, tone = ButtonTone.Gold)
            // Shows the boss's HP while a raid exists, otherwise the word "raid".
            RosettaButton("Boss", { onTab(HomeTab.Raid) }, emoji = "💥", sub = household.raid?.let { "${it.hp} HP" } ?: "raid", tone = ButtonTone.Glass)
            RosettaButton("Family Goal", { onTab(HomeTab.Stone) }, emoji = "⭐", sub = "${household.glyphsEarned} of ${household.glyphs.size} stars → 🍿", tone = ButtonTone.Glass)
            RosettaButton("Treasure", { onTab(HomeTab.Shop) }, emoji = "🎁", sub = "shop · wish list", tone = ButtonTone.Glass)
            // Counts discovered codex entries against the full codex.
            RosettaButton("Squad", { onTab(HomeTab.Codex) }, emoji = "🧦", sub = "${household.codex.count { it.discovered }} of ${household.codex.size}", tone = ButtonTone.Glass)
            // Counts only stamps that have an earned date.
            RosettaButton("Streaks", { onTab(HomeTab.Passport) }, emoji = "🔥", sub = "${household.stamps.count { it.earnedOn != null }} stamps", tone = ButtonTone.Glass)
            RosettaButton("Progress", { onTab(HomeTab.Growth) }, emoji = "📈", sub = "for parents", tone = ButtonTone.Glass)
        }

        // Live badge and the phone pairing code, bottom-right below the portal.
        Row(modifier = Modifier.align(Alignment.BottomEnd).padding(end = 32.dp, bottom = 34.dp), verticalAlignment = Alignment.CenterVertically) {
            // The badge pulses in either state. Its colour shows whether the household is live.
            AiBadge(household.live)
            Spacer(Modifier.width(10.dp))
            Text("Phone code ", color = Rosetta.mist, fontSize = 14.sp)
            Text(household.pairingCode, color = Rosetta.gold, fontSize = 18.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
        }
    }
}

/**
 * Row [i] of the quest board. The first row takes the opening focus; focusing a row zooms the
 * camera onto its quest's room, and choosing it opens the quest.
 */
@Composable
private fun QuestItem(
    quests: List<Quest>,
    household: Household,
    first: FocusRequester,
    onOpenQuest: (Quest) -> Unit,
    focused: MutableState<Quest?>,
    i: Int,
) {
    // Only row 0 gets the shared requester, so the opening focus lands on the first sorted quest.
    val q = quests[i]
    QuestCard(q, household, if (i == 0) Modifier.focusRequester(first) else Modifier,
        onFocus = { focused.value = q }) { onOpenQuest(q) }
}

/** A player card opens that kid's progress. */
private fun openKid(onKid: (String) -> Unit, kid: Kid) = onKid(kid.id)

/** Quiz Night: drops the quest focus, so the camera is back out on return, and opens the quiz. */
private fun openQuizTab(onTab: (HomeTab) -> Unit, focused: MutableState<Quest?>) {
    focused.value = null
    onTab(HomeTab.Quiz)
}

/** One kid card — avatar ring carrying progress, name + title, then coins / money / streak. */
@Composable
private fun PlayerCard(
    kid: Kid,
    household: Household,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Lime accent with a pill radius. The card's click opens that kid's progress through openKid.
    FocusCard(
        onClick = onClick,
        modifier = modifier,
        radius = 40.dp,
        accent = Rosetta.lime,
    ) {
        Row(
            Modifier.padding(start = 6.dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The ring and the bar below both draw from levelProgress.
            AvatarRing(
                avatar = HouseholdSeed.avatar(kid.avatar),
                progress = kid.levelProgress,
                size = 54.dp,
                level = kid.level,
            )
            Spacer(Modifier.width(10.dp))
            Column(verticalArrangement = Arrangement.Top) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(kid.name, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, color = Rosetta.cream)
                    Text("  ${kid.title}", fontSize = 12.sp, color = Rosetta.lime)
                }
                Box(
                    Modifier
                        .padding(vertical = 3.dp)
                        .width(130.dp).height(6.dp).clip(RoundedCornerShape(50))
                        .background(Color(0x33FFFFFF)),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(kid.levelProgress.coerceAtLeast(0.03f))
                            .fillMaxHeight()
                            .background(Brush.horizontalGradient(listOf(Color(0xFF8CC21A), Rosetta.lime))),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AssetImage(HouseholdSeed.COIN, Modifier.size(14.dp), ContentScale.Fit)
                    Text(" ${kid.coins}", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Rosetta.gold)
                    // The money amount goes through money(), so whole values show without
                    // decimals.
                    Text("  💰${household.currency}${money(kid.money)}", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Rosetta.moss)
                    Text("  🔥${kid.streak}", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Rosetta.ember)
                }
            }
        }
    }
}

/**
 * A pill card showing every parent's avatar overlapped, with a label. Choosing it calls onClick.
 */
@Composable
private fun ParentsButton(parents: List<Parent>, onClick: () -> Unit) {
    FocusCard(onClick = onClick, radius = 40.dp, accent = Rosetta.sky) {
        Row(Modifier.padding(start = 6.dp, top = 6.dp, end = 16.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Overlapping parent avatars.
            parents.forEachIndexed { i, p ->
                AssetImage(
                    HouseholdSeed.avatar(p.avatar),
                    modifier = Modifier
                        .offset(x = (-12 * i).dp)
                        .size(48.dp)
                        .clip(CircleShape)
                        .border(2.dp, Rosetta.sky, CircleShape),
                )
            }
            // Pulls the label back by the total overlap, then adds 8 dp of gap. For two parents
            // that is −12 + 8 = −4 dp, and for none it is +20 dp.
            Column(Modifier.offset(x = (-12 * (parents.size - 1) + 8).dp)) {
                Text("Parents", color = Rosetta.cream, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                Text("📱 open on your phone", color = Rosetta.sky, fontSize = 12.sp)
            }
        }
    }
}

/**
 * A pill with a status dot and a label. The dot is moss-coloured when live and mist-coloured
 * otherwise, and its alpha pulses in both cases.
 */
@Composable
private fun AiBadge(live: Boolean) {
    val t = rememberInfiniteTransition(label = "ai")
    // Alpha swings between 0.4 and 1 over 1.1 seconds and then back, without ever fully vanishing.
    val p by t.animateFloat(
        0.4f, 1f,
        infiniteRepeatable(
            tween(1100),
            RepeatMode.Reverse
        ), label = "p"
    )
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(Color(0xCC0E162E))
            .border(1.dp, Rosetta.moss.copy(alpha = 0.5f), RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // pulsing status dot
        Box(
            Modifier.size(8.dp).clip(CircleShape)
                .background(if (live) Rosetta.moss.copy(alpha = p) else Rosetta.mist.copy(alpha = p))
        )
        Text(
            "  ✦ " + if (live) "AI on" else "AI offline",
            color = Rosetta.cream,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// ─── Quest row ───────────────────────────────────────────────────────────────────
@Composable
internal fun QuestCard(
    q: Quest,
    h: Household,
    modifier: Modifier,
    onFocus: () -> Unit,
    onClick: () -> Unit,
) {
    // Looks up the quest's kid. The same kid supplies the name, the avatar and the key for the
    // streak map.
    val kid = h.kid(q.kidId)
    val done = q.stage == QuestStage.Done
    // A quest belongs to a habit when its id starts with "h_", the habit id and "_". For example,
    // habit "read" matches "h_read_…".
    val habit = h.habits.firstOrNull { q.id.startsWith("h_${it.id}_") }
    // Zero when no habit matches or the habit has no streak for this kid.
    val streak = habit?.streaks?.get(kid.id) ?: 0
    // Order sets priority: a done quest is always moss, even if it is study or a habit, and study
    // wins over habit.
    val accent = when {
        done -> Rosetta.moss           // soft green check-off
        q.isStudy -> Rosetta.sky             // study quests highlighted
        q.isHabit -> Rosetta.violet
        else -> Rosetta.gold
    }
    FocusCard(onClick = onClick, modifier = modifier.fillMaxWidth(), onFocus = onFocus, accent = accent) {
        QuestCardContent(done, accent, kid, q, streak, habit, h)
    }
}

// The content of a quest card, laid out as a row with the task icon, the title and kind line,
// the status, the reward and the kid's avatar.
@Composable
fun BoxScope.QuestCardContent(
    done: Boolean, accent: Color, kid: Kid, q: Quest, streak: Int,
    habit: Habit?, h: Household,
) {
    // The whole row, icon and avatar included, drops to 60% opacity once the quest is done.
    Row(
        Modifier
            .padding(10.dp)
            .graphicsLayer { alpha = if (done) 0.6f else 1f }, verticalAlignment = Alignment.CenterVertically) {
        // Rounded colored tile holding the task icon
        Box(
            Modifier.size(54.dp).clip(RoundedCornerShape(16.dp)).background(
                Brush.linearGradient(listOf(accent.copy(alpha = 0.45f), accent.copy(alpha = 0.12f)))
            ).border(1.5.dp, accent.copy(alpha = 0.8f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // A done quest swaps its task icon for a check mark.
            Text(if (done) "✅" else taskIcon(q), fontSize = 28.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(q.title, color = Rosetta.cream, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            // A kid line such as "Name · daily · must-do". The must-do part appears only when the
            // flag is set.
            Text("${kid.name} · ${kindLabel(q)}${if (q.mustDo) " · must-do" else ""}",
                color = Rosetta.mist, fontSize = 12.sp, maxLines = 1)
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (done) "✓ Done" else status(q),
                    color = if (done) Rosetta.moss else accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1
                )
                Spacer(Modifier.weight(1f))
                // The streak shows only when it is positive.
                if (streak > 0)
                    Text("🔥$streak  ", color = Rosetta.ember, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // Money shows only for a habit that pays more than zero.
                if (habit != null && habit.money > 0)
                    Text("💰${h.currency}${money(habit.money)}  ", color = Rosetta.moss, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold)
                // The coin reward always shows, even when it is zero.
                Text("+${q.coinReward}", color = Rosetta.gold, fontSize = 13.sp, fontWeight = FontWeight.Black)
                AssetImage(HouseholdSeed.COIN, Modifier.padding(start = 3.dp).size(14.dp), ContentScale.Fit)
            }
        }
        Spacer(Modifier.width(8.dp))
        AssetImage(HouseholdSeed.avatar(kid.avatar), Modifier.size(34.dp).clip(CircleShape)
            .border(2.dp, Color.White.copy(alpha = .8f), CircleShape))
    }
}

/**
 * One kid's pin over a room: a gently bobbing avatar, a badge when more
 * than one task waits there, and — when focused — a pulsing gold ring and
 * the quest's title underneath.
 */
@Composable
private fun RoomPin(
    kid: Kid,
    room: NormRect,
    dx: Float,
    index: Int,
    focused: Boolean,
    q: Quest,
    count: Int,
) {
    // Each pin bobs at its own pace so neighbours don't move in lockstep.
    val bob by rememberInfiniteTransition(label = "bob").animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(index * 230 + 1600), RepeatMode.Reverse), label = "b",
    )
    // The ring restarts every 1.6 seconds without reversing. Its radius grows from 27 to 49 dp
    // while its alpha falls from 0.8 to 0, giving a repeating outward pulse.
    val ring by rememberInfiniteTransition(label = "ring").animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1600)), label = "r",
    )
    // A focused pin grows from 40 to 54 dp.
    val pinSize = if (focused) 54.dp else 40.dp
    // The horizontal offset is added in normalized units, before the stage mapping.
    val x = room.cx + dx

    // Normalized room coordinates map onto a 1440x810 dp stage.
    Box(
        Modifier
            .offset((CANVAS_WIDTH_DP * x).dp - 110.dp, (room.cy * 810).dp - 70.dp - (bob * 7).dp)
            .size(220.dp, 100.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        if (focused) {
            // A 90 dp canvas, raised 18 dp so the pulse is centred near the avatar.
            Canvas(Modifier.size(90.dp).offset(y = -18.dp)) {
                drawCircle(
                    Rosetta.gold.copy(alpha = 0.8f * (1 - ring)),
                    radius = 27.dp.toPx() + ring * 22.dp.toPx(),
                    center = Offset(size.width / 2, size.height / 2),
                    style = Stroke(3.dp.toPx()),
                )
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box {
                Box(
                    Modifier.size(pinSize)
                        .clip(CircleShape)
                        .border(3.dp, if (focused) Rosetta.gold else Color.White, CircleShape)
                ) {
                    AssetImage(HouseholdSeed.avatar(kid.avatar), Modifier.fillMaxSize())
                }
                // The badge appears only when the kid has two or more open quests in this room.
                if (count > 1) {
                    Text(
                        count.toString(),
                        modifier = Modifier.align(Alignment.TopEnd)
                            .offset(6.dp, (-4).dp)
                            .clip(CircleShape)
                            .background(Rosetta.gold)
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        color = Rosetta.night,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
            // The focused pin adds its quest's icon and title in a gold pill.
            if (focused) {
                Text(
                    taskIcon(q) + " " + q.title,
                    modifier = Modifier.padding(top = 4.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Rosetta.gold)
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    color = Rosetta.night,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Round portraits of discovered residents, bobbing at their spots on the 1440x810 map. */
@Composable private fun Residents(h: Household) {
    // Keeps discovered codex entries that also have a residence spot, so the getValue below cannot
    // miss.
    val found = h.codex.filter { it.discovered && HouseholdSeed.residence.containsKey(it.character) }
    // Returns before creating the transition when there is nothing to draw.
    if (found.isEmpty()) return
    val tr = rememberInfiniteTransition(label = "res")
    val bob by tr.animateFloat(0f, 1f, infiniteRepeatable(tween(1400), RepeatMode.Reverse), label = "b")
    found.forEachIndexed { i, c ->
        val r = HouseholdSeed.residence.getValue(c.character)
        // Neighbouring portraits bob in opposite phase.
        val phase = if (i % 2 == 0) bob else 1 - bob
        // The portrait is square, with its side taken from the spot's width only. The offset maps
        // the spot's left and top and subtracts up to 4 dp of bob.
        AssetImage(HouseholdSeed.thing(c.character), Modifier
            .offset(
                ((r.l * CANVAS_WIDTH_DP).dp),
                ((r.t * 810).dp - (4 * phase).dp)
            )
            .size(((r.r - r.l) * CANVAS_WIDTH_DP).dp)
            .clip(CircleShape)
            .border(2.dp, Color.White.copy(alpha = .85f), CircleShape)
        )
    }
}

/**
 * The TV-time card: a spinning dial and a progress ring around a padlock or TV model, headline and
 * hint texts, the open must-dos, and either watch buttons or a request button.
 */
@Composable
private fun TvPortal(h: Household, onRequest: () -> Unit, onWatch: (WatchApp) -> Unit, onFocus: () -> Unit) {
    // While live, the household's own tvTime is shown as it stands. Otherwise it is rebuilt from
    // the must-do quests: the two boolean slots both take allDone, and waitingOn lists "kid:
    // title" for each open must-do. With no must-dos, all() is true, so the portal counts as done.
    val tv = if (h.live) h.tvTime else {
        val mustDo = h.quests.filter { it.mustDo }
        val allDone = mustDo.all { it.stage == QuestStage.Done }
        TvTime(mustDo.size, mustDo.count { it.stage == QuestStage.Done }, allDone, allDone,
            waitingOn = mustDo.filter { it.stage != QuestStage.Done }.map { "${h.kid(it.kidId).name}: ${it.title}" })
    }
    // An empty must-do list shows a full ring. Otherwise it is done over total; for example, 2 of
    // 5 gives 0.4, which is animated over 0.9 seconds.
    val progress by animateFloatAsState(
        if (tv.mustDo == 0) 1f else tv.done.toFloat() / tv.mustDo.toFloat(),
        animationSpec = tween(900), label = "tv",
    )
    val portal = rememberInfiniteTransition(label = "portal")
    // One full linear turn every nine seconds.
    val spin by portal.animateFloat(0f, 360f, infiniteRepeatable(tween(9000, easing = LinearEasing)), label = "s")
    // Glow that breathes between half and full strength.
    val pulse = rememberInfiniteTransition(label = "pg")
    // Glow alpha runs from 0.5 to 1 and back every 1.3 seconds, and it is applied to the border.
    val glow by pulse.animateFloat(0.5f, 1f, infiniteRepeatable(tween(1300), RepeatMode.Reverse), label = "g")

    // Moss once unlocked, gold while locked.
    val accent = if (tv.unlocked) Rosetta.moss else Rosetta.gold

    // It was locked, and now it isn't: punch the card and play the chime once.
    val pop = remember { Animatable(1f) }
    // Starts from the current value, so a portal that is already unlocked on first composition
    // neither chimes nor pops.
    var wasUnlocked by remember { mutableStateOf(tv.unlocked) }
    LaunchedEffect(tv.unlocked) {
        // Only a change from locked to unlocked fires. The card snaps to 112% and springs back to
        // 100%.
        if (tv.unlocked && !wasUnlocked) {
            Sfx.play(Sfx.Reward)
            pop.snapTo(1.12f); pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f))
        }
        // Records the new state after the check, whichever way it changed, so a later relock makes
        // the next unlock fire again.
        wasUnlocked = tv.unlocked
    }

    Column(
        Modifier
            .fillMaxWidth()
            .graphicsLayer { scaleX = pop.value; scaleY = pop.value }
            .clip(RoundedCornerShape(26.dp))
            .background(Brush.verticalGradient(listOf(Color(0xE81A2547), Color(0xF00C1328))))
            // The border brightens and dims with the glow.
            .border(2.dp, Brush.verticalGradient(listOf(accent.copy(alpha = glow * 0.8f), Color.White.copy(alpha = 0.05f))), RoundedCornerShape(26.dp))
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(104.dp), contentAlignment = Alignment.Center) {
                // A soft sweep arc in the accent that spins around the dial.
                Canvas(Modifier.fillMaxSize().graphicsLayer { rotationZ = spin }) {
                    // The arc is inset 10 dp and stroked 22 dp wide, a soft band that fades out at
                    // both ends of the sweep.
                    val s = 10.dp.toPx()
                    val arc = Brush.sweepGradient(listOf(accent.copy(alpha = 0f), accent.copy(alpha = 0.5f), accent.copy(alpha = 0f)))
                    drawArc(arc, 0f, 360f, useCenter = false, topLeft = Offset(s, s), size = Size(size.width - s * 2, size.height - s * 2), style = Stroke(2.2f * s))
                }
                // The progress ring draws above the spinning band and does not rotate.
                Canvas(Modifier.fillMaxSize()) { drawProgressRing(accent, progress) }
                // Key the model to the unlock state: the locked padlock and the open tv are different models.
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    key(tv.unlocked) {
                        Model3D(if (tv.unlocked) "models/tv.glb" else "models/padlock.glb", Modifier.size(62.dp), 1.8f, if (tv.unlocked) 90f else 35f, 6f)
                    }
                    // Locked only: "free" when there are no must-dos, otherwise done/total, such
                    // as "2/5".
                    if (!tv.unlocked) Text(if (tv.mustDo == 0) "free" else "${tv.done}/${tv.mustDo}", color = Rosetta.cream, fontSize = 15.sp, fontWeight = FontWeight.Black)
                }
            }
            Spacer(Modifier.width(16.dp))
            Column {
                Text("📺 TV TIME", color = accent, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                Text(
                    when {
                        // The first true branch wins. Unlocked comes before the done and requested
                        // states.
                        tv.unlocked -> "${tv.minutesLeft} min earned!"
                        tv.allDone && tv.requested -> "Asked Mom & Dad"
                        tv.allDone -> "All done!"
                        else -> "${tv.mustDo - tv.done} must-do to go"
                    },
                    color = Rosetta.cream, fontSize = 25.sp, fontFamily = FontFamily.Serif, lineHeight = 29.sp,
                )
                Text(
                    when {
                        // Unlocked and granted with must-dos still open means the parents unlocked
                        // it early.
                        tv.unlocked && tv.granted && !tv.allDone -> "Mom & Dad unlocked it. Pick a show!"
                        tv.unlocked -> "Pick something to watch."
                        tv.allDone && tv.requested -> "Waiting for a yes on their phone."
                        tv.allDone -> "Ask a grown-up to say OK."
                        else -> "Then ${tv.tvMinutes} minutes of TV unlock."
                    },
                    color = Rosetta.mist, fontSize = 14.sp,
                )
            }
        }
        // Until everything is done, list the first few must-dos still open.
        if (!tv.allDone && tv.waitingOn.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            // At most three open must-dos are listed. With five open, three lines appear followed
            // by "and 2 more".
            tv.waitingOn.take(3).forEach { name ->
                Text(
                    "•  $name",
                    color = Rosetta.cream,
                    fontSize = 14.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            if (tv.waitingOn.size > 3) {
                Text("•  and ${tv.waitingOn.size - 3} more", color = Rosetta.mist, fontSize = 14.sp)
            }
        }
        if (tv.unlocked) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // One watch button per WatchApp entry, each passing its app to onWatch.
                for (app in WatchApp.entries) {
                    RosettaButton(app.label, { onWatch(app) }, emoji = app.icon, tone = ButtonTone.Lime)
                }
            }
        } else if (tv.allDone && !tv.requested) {
            Spacer(Modifier.height(10.dp))
            // Offered only when everything is done and no request has gone out yet. Once
            // requested, the hint text waits instead.
            RosettaButton("Ask Mom & Dad for TV", onRequest, emoji = "📺", tone = ButtonTone.Gold)
        }
    }
}

// Draws the faint full track and the earned arc starting from the top.
private fun DrawScope.drawProgressRing(color: Color, progress: Float) {
    // The arc box is inset by 10 dp on every side, and the stroke is also 10 dp wide.
    val s = 10.dp.toPx()
    val arc = Size(size.width - s * 2, size.height - s * 2)
    // The full faint track at 18% alpha is drawn first, under the earned arc.
    drawArc(color.copy(alpha = 0.18f), 0f, 360f, useCenter = false, topLeft = Offset(s, s), size = arc, style = Stroke(s))
    // Progress at or below 1% draws no arc, which avoids a speck at the top.
    if (progress > 0.01f) {
        // Starts at −90°, which is twelve o'clock, and sweeps clockwise. For example, 0.4 gives
        // 144°.
        drawArc(
            Brush.sweepGradient(listOf(color.copy(alpha = 0.5f), color, Color.White, color)),
            startAngle = -90f, sweepAngle = 360f * progress, useCenter = false,
            topLeft = Offset(s, s), size = arc, style = Stroke(s),
        )
    }
}

/** Paints the portal's progress ring: a faint full track with the accent-coloured
 *  arc on top, its sweep following the progress. */
private fun DrawScope.drawPortalRing(accent: Color, progress: State<Float>) {
    // Each drawArc stroke is centred on the arc's path.
    val stroke = 9.dp.toPx()
    // Insetting by half the stroke keeps its outer edge inside the canvas.
    val pad = stroke / 2f
    val w = size.width - stroke
    val h = size.height - stroke
    // The unlit track first, so the part still to come reads as present but faint.
    drawArc(
        color = Color(0x22FFFFFF), startAngle = 0f, sweepAngle = 360f,
        useCenter = false, topLeft = Offset(pad, pad), size = Size(w, h),
        style = Stroke(width = stroke),
    )
    // The filled part, drawn from the top and filling clockwise.
    drawArc(
        color = accent, startAngle = -90f, sweepAngle = progress.value * 360f,
        useCenter = false, topLeft = Offset(pad, pad), size = Size(w, h),
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
}

/** The quest's own icon if it has one, otherwise one picked by its kind or room. */
private fun taskIcon(q: Quest): String = when {
    // The first matching rule wins. A quest's own non-blank icon beats any kind or room default.
    q.icon.isNotBlank() -> q.icon
    q.isStudy -> "✏️"
    q.isHabit -> "⭐"
    q.roomId == "kitchen" -> "🍽️"
    q.roomId == "balcony" -> "🪴"
    else -> "🧸"
}
/**
 * Study wins over habit. Everything else counts as a tidy-up.
 */
private fun kindLabel(q: Quest) = if (q.isStudy) "homework" else if (q.isHabit) "daily" else "tidy-up"
// Short status text for the quest's current stage.
private fun status(q: Quest): String = when (q.stage) {
    QuestStage.AwaitingBefore -> "📷 Waiting for photo"
    QuestStage.Scanning, QuestStage.Verifying -> "✦ Checking…"
    // While checking, a quest that needs a parent reads as waiting on a grown-up rather than on
    // the automatic check.
    QuestStage.Checking -> if (q.needsParent) "Waiting for a grown-up" else "✦ Checking…"
    // found is the number of items to put away.
    QuestStage.Found, QuestStage.AwaitingAfter -> "${q.found} to put away"
    // Reads, for example, "3 of 5 put away" when home is 3 and found is 5.
    QuestStage.Partial -> "${q.home} of ${q.found} put away"
    // A habit's text depends on its proof: "voice", "note" or "none". Any other proof, and every
    // non-habit, asks for a photo.
    QuestStage.Ready -> when {
        // A habit names how it is proven.
        q.isHabit && q.proof == "voice" -> "🎙 Voice note"
        q.isHabit && q.proof == "note"  -> "✍️ Write a note"
        q.isHabit && q.proof == "none"  -> "✓ Tick on phone"
        else -> "📷 Needs a photo"
    }
    // A quest with no homework reads "Marked 0 of 0".
    QuestStage.Checked -> "Marked ${q.homework?.right ?: 0} of ${q.homework?.items?.size ?: 0}"
    // Answers given so far against the number of practice items.
    QuestStage.Practising -> "Practice ${q.answers.size} of ${q.practice.size}"
    QuestStage.Done -> "Done"
}

/** Whole amounts without decimals, others with two decimals. */
fun money(v: Double): String = if (v % 1.0 == 0.0) "%.0f".format(v) else "%.2f".format(v)
