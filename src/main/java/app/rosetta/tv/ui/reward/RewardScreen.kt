/*
 * Plays a timed reward reveal after a finished task, then hands control back through onCarve. One
 * coroutine in RewardScreen advances an integer step from 0 to 6, and every piece of the screen
 * checks that step to decide when it appears. XP and coin figures count up inside the same
 * coroutine. Each tile, stamp, card and banner runs its own Animatable, which starts when its
 * visible flag turns true or when it first composes. Rays and Confetti loop forever behind
 * everything on infinite transitions, independent of step.
 */
package app.rosetta.tv.ui.reward

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.HouseholdSeed
import app.rosetta.tv.data.QuestReward
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.kit.ButtonTone
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.kit.Model3D
import app.rosetta.tv.ui.kit.Rarity
import app.rosetta.tv.ui.kit.RarityFrame
import app.rosetta.tv.ui.kit.RarityRibbon
import app.rosetta.tv.ui.kit.RosettaButton
import app.rosetta.tv.ui.kit.Sfx
import app.rosetta.tv.ui.theme.Rosetta
import kotlinx.coroutines.delay

/**
 * Translates the data-layer rarity into the UI-kit rarity that RarityFrame and RarityRibbon take;
 * being a when expression, it stops compiling if the data enum gains a value that has no mapping
 * here.
 */
fun app.rosetta.tv.data.Rarity.ui() = when (this) {
    app.rosetta.tv.data.Rarity.Common -> app.rosetta.tv.ui.kit.Rarity.Common
    app.rosetta.tv.data.Rarity.Rare -> app.rosetta.tv.ui.kit.Rarity.Rare
    app.rosetta.tv.data.Rarity.Epic -> app.rosetta.tv.ui.kit.Rarity.Epic
    app.rosetta.tv.data.Rarity.Legendary -> app.rosetta.tv.ui.kit.Rarity.Legendary
}

/**
 * Step meanings are 1 XP, 2 level-up banner, 3 coin/money/star/streak tiles, 4 stamp, 5 codex
 * cards, 6 exit button; steps 2, 4 and 5 are jumped over when the reward lacks that part, so later
 * checks use >= rather than ==.
 */
@Composable
fun RewardScreen(household: Household, reward: QuestReward, onCarve: () -> Unit) {
    val kid = household.kid(reward.kidId)
    var step by remember { mutableIntStateOf(0) }

    var xpShown by remember { mutableIntStateOf(0) }
    var coinsShown by remember { mutableIntStateOf(0) }
    val carve = remember { FocusRequester() }
    val avatarBounce = remember { Animatable(0.6f) }
    // Keyed on Unit, so the whole sequence runs once while the screen stays composed; without a
    // level-up, stamp or upgrade it takes about 0.4 + 0.7 + 0.3 + 0.45 + 0.5 ≈ 2.35 s to reach
    // step 6.
    LaunchedEffect(Unit) {
        delay(400)
        step = 1
        // Multiplying before the integer division makes the last frame land exactly on the total:
        // for xp = 50, frame 0 shows 50*1/20 = 2 and frame 19 shows 50*20/20 = 50.
        repeat(20) { xpShown = reward.xp * (it + 1) / 20; delay(35) }
        if (reward.leveledUp) {
            Sfx.play(Sfx.LevelUp); step = 2; delay(1200)
        } else delay(300)
        step = 3; Sfx.play(Sfx.Reward)
        // Small totals stay at zero for a few frames: with 7 coins, frames 0 and 1 give 0 and
        // frame 14 gives 7*15/15 = 7.
        repeat(15) { coinsShown = reward.coins * (it + 1) / 15; delay(30) }
        delay(500)
        if (reward.stamp != null) { step = 4; Sfx.play(Sfx.Found); delay(1000) }
        if (reward.codexUpgrades.isNotEmpty()) { step = 5; Sfx.play(Sfx.LevelUp); delay(1100) }
        step = 6
    }
    // Restarts on every step change but only acts at 6; the short delay lets the button compose
    // and attach the requester first, and runCatching discards the exception requestFocus throws
    // if it still isn't attached.
    LaunchedEffect(step) {
        if (step == 6) { delay(150); runCatching { carve.requestFocus() } }
    }
    // The key is a Boolean, so the bounce starts once when step first reaches 1 and is not
    // restarted by later step changes.
    LaunchedEffect(step >= 1) {
        if (step >= 1) avatarBounce.animateTo(1f, spring(0.5f))
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(Color(0xFF2A2350), Rosetta.night), radius = 1300f))
    ) {
        Rays()
        Confetti()
        Row(Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 40.dp), verticalAlignment = Alignment.CenterVertically) {

            // —— hero side ——
            Column(Modifier.width(360.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(contentAlignment = Alignment.Center) {
                    // Gold halo drawn behind the avatar; it is 40 dp wider than the portrait, so a
                    // ring of glow shows around it.
                    Box(Modifier.size(240.dp).clip(CircleShape).background(Brush.radialGradient(listOf(Rosetta.gold.copy(0.45f), Color.Transparent))))
                    // avatarBounce springs from 0.6 to 1 with damping 0.5, so the portrait
                    // overshoots slightly before settling.
                    AssetImage(HouseholdSeed.avatar(kid.avatar),
                        Modifier.size(200.dp).graphicsLayer { scaleX = avatarBounce.value; scaleY = avatarBounce.value }
                            .clip(CircleShape).border(4.dp, Rosetta.gold, CircleShape))
                }
                Spacer(Modifier.height(14.dp))
                Text("Well done, ${kid.name}!", color = Rosetta.cream, style = MaterialTheme.typography.displaySmall)
                Text(kid.title, color = Rosetta.mist, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(14.dp))
                // Level and progress come from the household's current kid state, while the gained
                // figure is the counted-up xpShown.
                XpBar(kid.level, kid.levelProgress, xpShown)
                // The banner is composed only from step 2, so its own scale-in starts at that
                // moment.
                if (step >= 2 && reward.leveledUp) LevelBanner(reward.newLevel)
            }

            Spacer(Modifier.width(44.dp))

            // —— loot side ——
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text("TASK COMPLETE", color = Rosetta.gold, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 4.sp))

                // gold-rush row
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Tiles are composed from the start but scaled to zero, so the row keeps their
                    // slots and does not shift as they appear.
                    LootTile(visible = step >= 1, value = "+$xpShown", label = "EXPERIENCE", color = Rosetta.lime) {
                        Model3D("models/xp_dumbbell.glb", Modifier.size(64.dp))
                    }
                    LootTile(visible = step >= 3, value = "+$coinsShown", label = "COINS", color = Rosetta.gold) {
                        // The coin and star models are composed only from step 3, unlike the other
                        // models, which exist at zero scale from the start.
                        if (step >= 3) Model3D("models/coin.glb", Modifier.size(66.dp), 1.9f, 160f, 0f)
                    }
                    // Money, star and streak tiles appear only when relevant; a streak of 1 shows
                    // no tile.
                    if (reward.money > 0) LootTile(visible = step >= 3, value = money(household.currency, reward.money), label = "POCKET MONEY", color = Rosetta.lime) {
                        Model3D("models/money_stack.glb", Modifier.size(70.dp), spinDegPerSec = 120f)
                    }
                    if (reward.glyph != null) LootTile(visible = step >= 3, value = "+1", label = "STAR", color = Rosetta.ember) {
                        if (step >= 3) Model3D("models/star.glb", Modifier.size(70.dp), 1.9f, 120f)
                    }
                    if (reward.streak > 1) LootTile(visible = step >= 3, value = "${reward.streak} days", label = "STREAK", color = Rosetta.ember) {
                        Model3D("models/fire_advanced.glb", Modifier.size(66.dp))
                    }
                }

                // achievement row
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    reward.stamp?.let { StampSlam(visible = step >= 4, asset = it.asset, name = it.name) }
                    // At most two upgrade cards fit in the row; any further entries in
                    // codexUpgrades are not shown.
                    reward.codexUpgrades.take(2).forEach {
                        CodexUpgrade(visible = step >= 5, character = it.character, name = it.name, rarity = it.rarity.ui())
                    }
                }

                Spacer(Modifier.height(6.dp))
                if (step >= 6) {
                    // A reward carrying a glyph changes the button's label and emoji; both
                    // branches call the same onCarve.
                    val family = reward.glyph != null
                    RosettaButton(
                        if (family) "Add your star to the Family Goal" else "Back home",
                        onCarve,
                        Modifier.focusRequester(carve),
                        emoji = if (family) "⭐" else "🏠",
                        sub = "${household.glyphsEarned} of ${household.glyphs.size} stars",
                        tone = ButtonTone.Gold,
                        large = true
                    )
                }
            }
        }
    }
}

@Composable
private fun LootTile(visible: Boolean, value: String, label: String, color: Color, art: @Composable () -> Unit) {
    // s drives scale and alpha together, from 0 to 1 with a bouncy spring; it only ever animates
    // forward, so a tile that turns invisible again stays shown.
    val s = remember { Animatable(0f) }
    LaunchedEffect(visible) { if (visible) s.animateTo(1f, spring(0.5f, stiffness = Spring.StiffnessMediumLow)) }
    Glass(
        Modifier.size(150.dp).graphicsLayer { scaleX = s.value; scaleY = s.value; alpha = s.value },
        tint = color.copy(alpha = 0.5f)
    ) {
        Column(Modifier.fillMaxSize().padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            art()
            Spacer(Modifier.height(6.dp))
            Text(value, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Black, fontSize = 19.sp))
            Text(label, color = Rosetta.mist, style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 2.sp))
        }
    }
}

@Composable
private fun StampSlam(visible: Boolean, asset: String, name: String) {
    val s = remember { Animatable(0f) }
    // Snapping to 2.4 before animating means the stamp first shows at full size and shrinks over
    // 320 ms.
    LaunchedEffect(visible) { if (visible) { s.snapTo(2.4f); s.animateTo(1f, tween(320, easing = FastOutSlowInEasing)) } }
    // Returns before layout while hidden, so unlike LootTile the stamp takes no space until step
    // 4.
    if (!visible) return
    Box(Modifier.size(150.dp, 170.dp).clip(RoundedCornerShape(16.dp)).background(Rosetta.paper), contentAlignment = Alignment.Center) {
        // Slams down from 2.4x to 1x while fading in
        AssetImage(HouseholdSeed.stamp(asset), Modifier.size(104.dp).graphicsLayer { scaleX = s.value; scaleY = s.value; rotationZ = -12f; alpha = ((2.4f - s.value) / 1.4f) }, contentScale = ContentScale.Fit)
        Text(name.uppercase(), Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp), color = Rosetta.ink, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
        Text("NEW STAMP", Modifier.align(Alignment.TopCenter).padding(top = 6.dp), color = Rosetta.ember, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
    }
}

@Composable
private fun CodexUpgrade(visible: Boolean, character: String, name: String, rarity: Rarity) {
    // Starting at 90 degrees shows the card edge-on, so it looks like it flips face-up as
    // rotationY tweens to 0.
    val flip = remember { Animatable(90f) }
    LaunchedEffect(visible) { if (visible) flip.animateTo(0f, tween(600, easing = FastOutSlowInEasing)) }
    if (!visible) return
    // cameraDistance is scaled by density so the 3D perspective looks alike on screens of
    // different pixel density.
    RarityFrame(rarity, Modifier.size(150.dp, 170.dp).graphicsLayer { rotationY = flip.value; cameraDistance = 12f * density }) {
        Column(Modifier.fillMaxSize().padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            RarityRibbon(rarity)
            AssetImage(HouseholdSeed.thing(character), Modifier.padding(top = 6.dp).size(92.dp).clip(RoundedCornerShape(12.dp)))
            Text(name, Modifier.padding(top = 6.dp), color = Rosetta.cream, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text("SQUAD UPGRADE", color = rarity.color, fontSize = 9.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
        }
    }
}

@Composable
private fun XpBar(level: Int, progress: Float, gained: Int) {
    Column(Modifier.width(300.dp)) {
        Row {
            Text("LEVEL $level", color = Rosetta.lime, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black))
            Spacer(Modifier.weight(1f))
            Text("+$gained XP", color = Rosetta.cream, style = MaterialTheme.typography.labelLarge)
        }
        Spacer(Modifier.height(6.dp))
        Box(Modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(50)).background(Color(0x33FFFFFF))) {
            // The fill is clamped so it always shows a sliver and never overflows: progress 0
            // draws 3 percent, and 1.4 draws the full bar.
            Box(
                Modifier.fillMaxWidth(progress.coerceIn(0.03f, 1f)).height(14.dp).clip(RoundedCornerShape(50))
                    .background(Brush.horizontalGradient(listOf(Color(0xFF8CC21A), Rosetta.lime, Color(0xFFE6FF8A))))
            )
        }
    }
}

@Composable
private fun LevelBanner(level: Int) {
    // Starts at 2.2x and springs down to 1 when the banner first composes.
    val s = remember { Animatable(2.2f) }
    LaunchedEffect(Unit) { s.animateTo(1f, spring(0.5f, stiffness = Spring.StiffnessLow)) }
    Text(
        "LEVEL UP · $level", Modifier.padding(top = 14.dp).graphicsLayer { scaleX = s.value; scaleY = s.value }
            .clip(RoundedCornerShape(50))
            .background(Brush.horizontalGradient(listOf(Rosetta.lime, Color(0xFFE6FF8A)))).padding(horizontal = 22.dp, vertical = 8.dp),
        color = Rosetta.night, style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Black, letterSpacing = 3.sp)
    )
}

@Composable
private fun Rays() {
    // The whole canvas layer turns once every 40 s at constant speed, drawn at 18 percent opacity
    // and enlarged 1.8x.
    val a = rememberInfiniteTransition("rays")
    val r by a.animateFloat(0f, 360f, infiniteRepeatable(tween(40000, easing = LinearEasing)), label = "r")
    androidx.compose.foundation.Canvas(Modifier.fillMaxSize().graphicsLayer { rotationZ = r; alpha = 0.18f; scaleX = 1.8f; scaleY = 1.8f }) {
        // Rays fan out from 22 percent of the width; 16 lines at 22.5 degrees apart make one full
        // circle, each a full screen width long.
        val c = Offset(size.width * 0.22f, size.height * 0.5f)
        repeat(16) { i ->
            val ang = Math.toRadians(i * 22.5)
            drawLine(Rosetta.gold, c, Offset(c.x + kotlin.math.cos(ang).toFloat() * size.width, c.y + kotlin.math.sin(ang).toFloat() * size.width), strokeWidth = 40f)
        }
    }
}

@Composable
private fun Confetti() {
    // One 5.2 s loop moves all 46 pieces; each piece's offset and column come from its index, so
    // the pattern repeats every loop.
    val a = rememberInfiniteTransition("cf")
    val t by a.animateFloat(0f, 1f, infiniteRepeatable(tween(5200, easing = LinearEasing)), label = "t")
    val colors = listOf(Rosetta.gold, Rosetta.lime, Rosetta.sky, Rosetta.rose, Rosetta.violet)
    androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
        repeat(46) { i ->
            val h = (i * 7919 % 1000) / 1000f
            val x = ((h * 1.37f + i * 0.021f) % 1f) * size.width
            // Offsetting t by h staggers the pieces; the range runs from 20 px above the top to 20
            // px below the bottom, so pieces enter and leave off-screen.
            val y = ((t + h) % 1f) * (size.height + 40f) - 20f
            // The phase advances 2π twice per loop, so each piece sways ±14 px two times per fall,
            // and adding i offsets neighbours.
            val sway = kotlin.math.sin(t * 6.28f * 2 + i) * 14f
            // Widths cycle 8, 11, 14 px with i % 3, and colours cycle through the five entries by
            // index.
            drawRect(colors[i % colors.size].copy(alpha = 0.8f), Offset(x + sway, y), androidx.compose.ui.geometry.Size(8f + i % 3 * 3f, 14f))
        }
    }
}

/**
 * Whole amounts drop the decimals and others get two: ("£", 5.0) gives "£5" and ("£", 2.5) gives
 * "£2.50"; Locale.US keeps the separator a dot whatever the device locale.
 */
fun money(currency: String, v: Double): String =
    currency + if (v % 1.0 == 0.0) "${v.toLong()}" else "%.2f".format(java.util.Locale.US, v)
