/*
 * Draws a boss fight from household.raid: boss art, an HP bar, a combo badge, a team panel with
 * each kid's damage, and a victory overlay with a button that calls onDone. The screen never
 * changes the raid itself. New hits arrive through new household values, and the Menu key only
 * calls onDevHit. Each time raid.hits grows, the newest hit is added to the floaters list and
 * drives the shared shake, squash and flash Animatables. Those values are read inside
 * graphicsLayer blocks, so the animation updates layers rather than rebuilding layout. Focus sits
 * on the root Box until the boss is defeated, then moves to the done button.
 */
package app.rosetta.tv.ui.raid

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import app.rosetta.tv.data.Hit
import app.rosetta.tv.data.Household
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.kit.ButtonTone
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.kit.RosettaButton
import app.rosetta.tv.ui.kit.Sfx
import app.rosetta.tv.ui.theme.Rosetta
import app.rosetta.tv.data.HouseholdSeed

import java.text.NumberFormat

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val kidColors = Rosetta.kidSeries

@Composable
fun RaidScreen(household: Household, onDevHit: () -> Unit, onDone: () -> Unit) {
    // With no active raid nothing is drawn, so every use of raid below can assume it is non-null.
    val raid = household.raid ?: return
    val boss = raid.boss
    val root = remember { FocusRequester() }
    val done = remember { FocusRequester() }

    // hit feedback state
    val shake = remember { Animatable(0f) }
    // Boss scale factor. 1 is the rest shape, and values below 1 flatten the boss vertically while
    // widening it.
    val squash = remember { Animatable(1f) }
    val flash = remember { Animatable(0f) }
    // Holds the hits whose damage numbers are on screen right now. An entry is removed about 1.6 s
    // after it is added.
    val floaters = remember { mutableStateListOf<Hit>() }
    val scope = rememberCoroutineScope()

    // react to a new hit
    LaunchedEffect(raid.hits.size) {
        // Keyed on the hit count, so the effect also runs on first composition and replays
        // feedback for the last hit already in the list. If the list is empty it does nothing.
        val hit = raid.hits.lastOrNull() ?: return@LaunchedEffect
        floaters.add(hit)
        // Outlasts DamageNumber's 1500 ms rise, so the number has fully faded before it leaves the
        // list. Timed in the screen's scope, so a newer hit restarting this effect can't strand it.
        scope.launch { delay(1600); floaters.remove(hit) }
        // A crit gets the level-up sound and a stronger flash (0.75 instead of 0.45).
        Sfx.play(if (hit.crit) Sfx.LevelUp else Sfx.Home)
        // Flash and squash run as child coroutines beside the shake. A newer hit restarts this
        // effect, which cancels all three mid-animation, and the next snapTo starts them over.
        launch {
            flash.snapTo(if (hit.crit) 0.75f else 0.45f)
            flash.animateTo(0f, tween(400))
        }
        launch {
            squash.snapTo(0.82f)
            squash.animateTo(1f, spring(Spring.DampingRatioMediumBouncy))
        }
        // shake
        repeat(6) { i ->
            shake.animateTo(if (i % 2 == 0) 14f else -14f, tween(35))
        }
        // Six 35 ms legs alternating between +14 and -14 px, then a 60 ms settle to zero, so a
        // full shake lasts about 270 ms.
        shake.animateTo(0f, tween(60))
    }

    // victory
    LaunchedEffect(raid.defeated) {
        // The 900 ms wait matches defeatFade, so the boss has faded out and the victory column has
        // entered before focus jumps to its button.
        if (raid.defeated) {
            Sfx.play(Sfx.Reward)
            delay(900)
            // requestFocus throws if its requester isn't attached yet, so a failure is swallowed
            // here instead of crashing the effect.
            runCatching { done.requestFocus() }
        } else runCatching { root.requestFocus() }
    }

    // ambient idle on the boss
    val bob by rememberInfiniteTransition("bob").animateFloat(
        -8f, 8f, infiniteRepeatable(tween(1600), RepeatMode.Reverse), label = "b")
    // Goes from 1 to 0 over 900 ms after defeat and multiplies both the boss's scale and its
    // alpha, so the boss shrinks to nothing.
    val defeatFade by animateFloatAsState(if (raid.defeated) 0f else 1f,
        tween(900), label = "df")

    // The root takes focus so that preview key events pass through this handler before they reach
    // children.
    BoxWithConstraints(
        Modifier.fillMaxSize().background(Rosetta.night).focusRequester(root)
            .focusable()
            .onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown && e.key.nativeKeyCode == android.view.KeyEvent.KEYCODE_MENU) { // menu key: dev hit
                    // Returning true consumes the Menu key-down. Every other key and event type
                    // returns false and passes on.
                    onDevHit(); true
                } else false
            },
    ) {
        // arena backdrop image
        AssetImage(
            HouseholdSeed.ARENA,
            Modifier.fillMaxSize().graphicsLayer { translationX = shake.value * 0.4f },
            contentScale = ContentScale.Crop,
        )
        // A dark fade at the top and bottom, clear in the middle, sits behind the header and the
        // team panel.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
            listOf(Rosetta.night.copy(0.75f), Color.Transparent, Rosetta.night.copy(0.9f))
        )))

        // ===== boss =====
        Box(Modifier.align(Alignment.Center).offset(y = 30.dp), contentAlignment = Alignment.Center) {
            // flash glow
            Box(
                Modifier.size(460.dp).clip(CircleShape).background(
                    Brush.radialGradient(listOf(Color(0xFFFF3B5C).copy(alpha = 0.25f + flash.value), Color.Transparent))
                )
            )
            // The backdrop moves at 0.4 of the boss's shake (14 px gives 5.6 px), so the arena
            // trembles less than the boss.
            AssetImage(
                HouseholdSeed.boss(boss.asset),
                Modifier.size(400.dp).graphicsLayer {
                    translationX = shake.value
                    translationY = bob
                    val s = squash.value; val d = defeatFade
                    // Width scale is the mirror of height scale. When squash is 0.82, the boss is
                    // 1.18 wide and 0.82 tall, and both are then scaled by defeatFade.
                    scaleX = (2f - s) * d
                    scaleY = s * d
                    alpha = d
                },
            )
            // floating damage numbers
            floaters.forEachIndexed { i, hit ->
                key(hit.atMs) { DamageNumber(hit, household, i) }
            }
        }

        // ===== top: name + HP =====
        Column(
            Modifier.align(Alignment.TopCenter).padding(top = 22.dp).width(720.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "MESS BOSS · ${boss.roomName.uppercase()}",
                style = MaterialTheme.typography.labelLarge.copy(
                    fontWeight = FontWeight.Black, letterSpacing = 3.sp),
                color = Rosetta.rose,
            )
            Text(boss.name, style = MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.Bold), color = Rosetta.cream)
            Text(boss.tagline, style = MaterialTheme.typography.bodyLarge, color = Rosetta.mist)
            Spacer(Modifier.height(10.dp))
            HpBar(raid.hp, boss.maxHp)
        }

        // ===== combo =====
        if (raid.combo >= 2 && !raid.defeated) {
            ComboBadge(raid.combo, Modifier.align(Alignment.CenterEnd).padding(end = 60.dp))
        }

        // ===== bottom: team panel =====
        Glass(Modifier.align(Alignment.BottomCenter).padding(bottom = 22.dp).width(820.dp), 24.dp) {
            Column(Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("TEAM MARLOW", style = MaterialTheme.typography.labelLarge.copy(
                        fontWeight = FontWeight.Black, letterSpacing = 2.sp), color = Rosetta.gold)
                    Spacer(Modifier.width(10.dp))
                    Text("${raid.hits.size} things put away · ends ${raid.endsAt}",
                        style = MaterialTheme.typography.labelLarge, color = Rosetta.mist)
                    Spacer(Modifier.weight(1f))
                    Text("put stuff away to hit it 💥", style = MaterialTheme.typography.labelLarge, color = Rosetta.cream)
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    household.kids.forEachIndexed { i, kid ->
                        Row(Modifier.padding(end = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                            AssetImage(
                                HouseholdSeed.avatar(kid.avatar),
                                Modifier.size(42.dp).clip(CircleShape).border(2.dp, kidColors[i % 4], CircleShape),
                            )
                            Spacer(Modifier.width(8.dp))
                            Column(horizontalAlignment = Alignment.Start) {
                                Text(kid.name, color = Rosetta.cream, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                Text("${raid.dealtBy(kid.id)} dmg",
                                    color = kidColors[i % 4], fontSize = 13.sp, fontWeight = FontWeight.Black)
                            }
                        }
                    }
                    // contribution bar
                    Row(
                        Modifier.weight(1f).height(16.dp).clip(RoundedCornerShape(50)).background(Color(0x33FFFFFF)),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Segment weights are relative: each kid's damage over maxHp, plus the
                        // remaining HP over maxHp. With maxHp 1000, kids at 300 and 200 and hp
                        // 500, the bar splits 30%, 20% and 50%.
                        val total = boss.maxHp.toFloat()
                        household.kids.forEachIndexed { i, kid ->
                            val frac = raid.dealtBy(kid.id) / total
                            // Modifier.weight rejects zero, so kids who have dealt no damage get
                            // no segment at all.
                            if (frac > 0f) Box(Modifier.weight(frac).fillMaxHeight().background(kidColors[i % 4]))
                        }
                        // The remaining-HP segment has no background, which leaves the rest of the
                        // track showing the faint base colour.
                        if (raid.hp > 0) Box(Modifier.weight(raid.hp / total).fillMaxHeight())
                    }
                }
            }
        }

        // ===== victory =====
        AnimatedVisibility(
            raid.defeated, Modifier.align(Alignment.Center),
            enter = fadeIn(tween(600)) + scaleIn(tween(600), initialScale = 0.7f),
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("BOSS DEFEATED", style = MaterialTheme.typography.displayMedium.copy(
                    fontWeight = FontWeight.Black, letterSpacing = 6.sp), color = Rosetta.gold)
                Text("Team Marlow cleared the ${boss.roomName.lowercase()} together.",
                    style = MaterialTheme.typography.headlineSmall, color = Rosetta.cream)
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // These loot amounts are fixed text, not read from the raid.
                    Loot("+200", "COINS EACH", Rosetta.gold)
                    Loot("+150", "XP EACH", Rosetta.lime)
                    Loot("1", "LEGENDARY TROPHY", Rosetta.violet)
                }
                Spacer(Modifier.height(18.dp))
                // Receives focus from the victory effect through the done requester.
                RosettaButton("Back to the house", onDone, Modifier.focusRequester(done), emoji = "🏠", tone = ButtonTone.Gold, fillWidth = true)
            }
        }
    }
}

@Composable
private fun HpBar(hp: Int, max: Int) {
    // The fill fraction, from 1 at full health down to 0 at zero HP.
    val frac = hp.toFloat() / max
    val fast by animateFloatAsState(frac, tween(180), label = "hp")
    // A delayed, slower copy of the fill fraction. For hp 1000 to 800 of 1000, the red bar reaches
    // 0.8 in 180 ms, while the pale bar stays at 1.0 for 350 ms and then slides down over 900 ms,
    // briefly showing the HP just lost.
    val ghost by animateFloatAsState(frac, tween(900, delayMillis = 350, easing = FastOutSlowInEasing), label = "ghost")
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Box(
            Modifier.fillMaxWidth().height(26.dp).clip(RoundedCornerShape(50))
                .background(Color(0xCC12182E))
                .border(2.dp, Color.White.copy(0.3f), RoundedCornerShape(50)),
        ) {
            // Drawn before the red fill, so it shows only where it runs past it.
            Box(Modifier.fillMaxWidth(ghost).fillMaxHeight().background(Color(0xFFFFE6A8)))
            Box(Modifier.fillMaxWidth(fast).fillMaxHeight().background(Brush.horizontalGradient(
                listOf(Color(0xFFFF3B5C), Color(0xFFFF7A59), Color(0xFFFFB23F)))))
            Text(
                "${NumberFormat.getIntegerInstance().format(hp)} / ${NumberFormat.getIntegerInstance().format(max)} HP",
                Modifier.align(Alignment.Center),
                color = Color.White, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black),
            )
        }
    }
}

@Composable
private fun DamageNumber(hit: Hit, h: Household, index: Int) {
    // The progress value from 0 to 1 that drives position, fade and scale. The caller's
    // key(hit.atMs) keeps this state attached to the same hit while the list changes.
    val rise = remember { Animatable(0f) }
    // Keyed on Unit, so it runs once per DamageNumber instance.
    LaunchedEffect(Unit) { rise.animateTo(1f, tween(1500, easing = LinearEasing)) }
    // A kidId that matches no kid gives -1, which is clamped to 0 so it borrows the first kid's
    // colour.
    val kidIdx = h.kids.indexOfFirst { it.id == hit.kidId }.coerceAtLeast(0)
    // Even positions go left and odd positions go right, by 90 to 159 dp taken from atMs modulo
    // 70. For index 1 and atMs 12345 the remainder is 25, giving +115 dp.
    val xJitter = ((if (index % 2 == 0) -1 else 1) * (90 + (hit.atMs % 70).toInt()))
    Row(
        Modifier.offset(x = xJitter.dp, y = (-60 - rise.value * 170).dp)
            .graphicsLayer {
                // Fades along a curve: still 0.75 at the halfway point, 0 at the end. Meanwhile
                // the offset rises from -60 to -230 dp.
                alpha = 1f - rise.value * rise.value
                // pop in then hold
                val s = if (rise.value < 0.12f) 0.6f + rise.value * 4f else 1.08f - rise.value * 0.08f
                scaleX = s; scaleY = s
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ring colour follows the kid who scored the hit.
        AssetImage(HouseholdSeed.thing(hit.thing),
            Modifier.size(34.dp).clip(CircleShape).border(2.dp, kidColors[kidIdx % 4], CircleShape))
        Spacer(Modifier.width(6.dp))
        Text(
            (if (hit.crit) "CRIT! " else "") + "-${hit.damage}",
            color = if (hit.crit) Rosetta.gold else Color.White,
            fontSize = if (hit.crit) 40.sp else 32.sp,
            fontWeight = FontWeight.Black,
        )
    }
}

@Composable
private fun ComboBadge(combo: Int, modifier: Modifier) {
    // Keyed on combo, so each new combo value creates a fresh Animatable at 1.5, and the effect
    // below springs it back to 1.
    val pop = remember(combo) { Animatable(1.5f) }
    LaunchedEffect(combo) { pop.animateTo(1f, spring(Spring.DampingRatioMediumBouncy)) }
    Column(modifier.graphicsLayer { scaleX = pop.value; scaleY = pop.value }, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("🔥", fontSize = 54.sp)
        Text("x$combo", color = Rosetta.ember, fontSize = 48.sp, fontWeight = FontWeight.Black)
        Text("COMBO", color = Rosetta.cream, fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
        // The text goes up 10% per combo step past the first and is capped at 50%: combo 3 shows
        // +20% and combo 8 shows +50%.
        Text("+${(combo - 1).coerceAtMost(5) * 10}% dmg",
            color = Rosetta.mist, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

@Composable
private fun Loot(value: String, label: String, c: Color) {
    // The accent colour is drawn at half alpha as the glass tint, and at full strength for the
    // value text.
    Glass(Modifier.width(170.dp), tint = c.copy(alpha = 0.5f)) {
        Column(Modifier.padding(14.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, color = c, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text(label, color = Rosetta.mist, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
        }
    }
}
