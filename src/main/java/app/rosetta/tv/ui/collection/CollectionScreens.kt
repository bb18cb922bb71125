/*
 * Draws three TV screens over the same Household snapshot: a codex of found things, a passport of
 * stamps and streaks, and a coin shop. Each public screen is wrapped in ScreenFrame, which puts a
 * gold eyebrow line, a title and a subtitle above the screen's own content. Each screen also holds
 * a FocusRequester that is attached to its first focusable element, and requests focus once on
 * entry. The shop keeps its state in remembered MutableState holders: the selected kid id, the
 * focused item and a toast message. It passes those holders down so that the kid picker, the item
 * rails and the side panel all read and write the same values. Purchases and equips never change
 * the household here: they go out through the onPurchase and onEquip callbacks, and the screen
 * only turns their outcome into a toast.
 */
package app.rosetta.tv.ui.collection

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.CodexEntry
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.HouseholdSeed
import app.rosetta.tv.data.ItemKind
import app.rosetta.tv.data.Kid
import app.rosetta.tv.data.ShopItem
import app.rosetta.tv.data.Stamp
import app.rosetta.tv.data.WishItem
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.common.rememberImage
import app.rosetta.tv.ui.kit.AvatarRing
import app.rosetta.tv.ui.kit.ButtonTone
import app.rosetta.tv.ui.kit.FocusCard
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.kit.Model3D
import app.rosetta.tv.ui.kit.Pill
import app.rosetta.tv.ui.kit.RailHeader
import app.rosetta.tv.ui.kit.Rarity
import app.rosetta.tv.ui.kit.RarityFrame
import app.rosetta.tv.ui.kit.RarityRibbon
import app.rosetta.tv.ui.kit.RosettaButton
import app.rosetta.tv.ui.kit.StatChip
import app.rosetta.tv.ui.reward.money
import app.rosetta.tv.ui.reward.ui
import app.rosetta.tv.ui.theme.Rosetta
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Shared page chrome: a radial backdrop, padded inset from the screen edges, with the header texts
 * stacked in a Column and the caller's content placed directly below them, so content fills
 * whatever height the header leaves.
 */
@Composable
private fun ScreenFrame(
    eyebrow: String,
    title: String,
    subtitle: String,
    content: @Composable () -> Unit
) {
    // The gradient runs from a deep blue centre out to the theme's night colour; the large radius
    // keeps the falloff gentle across a TV-sized canvas.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(Color(0xFF1A2550), Rosetta.night),
                    radius = 1500f
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(start = 44.dp, top = 28.dp, end = 40.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                eyebrow,
                color = Rosetta.gold,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 3.sp)
            )
            Text(title, color = Rosetta.cream, style = MaterialTheme.typography.displaySmall)
            Text(subtitle, color = Rosetta.mist, style = MaterialTheme.typography.bodyLarge)
            // Fixed gap between the subtitle and the content; every screen built on this frame
            // starts its content at the same height.
            Spacer(Modifier.height(16.dp))
            content()
        }
    }
}

/**
 * Codex grid on the left and a fixed-width detail panel on the right; moving focus across the grid
 * swaps which entry the panel describes.
 */
@Composable
fun CodexScreen(household: Household) {
    // The detail panel starts on the first entry before any card has focus. first() throws on an
    // empty list, so the household must hold at least one codex entry.
    var focused by remember { mutableStateOf(household.codex.first()) }
    val first = remember { FocusRequester() }
    // Focus is requested once, when the screen first composes. runCatching absorbs the failure
    // raised if the requester is not yet attached to a laid-out node.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }

    ScreenFrame(
        "THE SQUAD",
        "Lost Things you brought home",
        "Put the same thing back again and again, and its card gets rarer. Earned, never random.",
    ) {
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            // A four-column grid that takes all width left over after the 300 dp detail panel and
            // its spacer.
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.weight(1f),
            ) {
                // Only index 0 carries the shared FocusRequester, so the initial focus lands on
                // the top-left card; every card's focus callback writes its entry into focused,
                // which recomposes CodexDetail.
                itemsIndexed(household.codex) { i, e ->
                    CodexCard(e, if (i == 0) Modifier.focusRequester(first) else Modifier) { focused = e }
                }
            }
            Spacer(Modifier.width(20.dp))
            CodexDetail(focused, household, Modifier.width(300.dp).fillMaxHeight())
        }
    }
}

@Composable
private fun CodexCard(e: CodexEntry, modifier: Modifier, onFocus: () -> Unit) {
    // Maps the entry's rarity to its UI form, whose colour tints the card accent here and whose
    // glow, ordinal and colour drive the detail panel.
    val r = e.rarity.ui()
    FocusCard(
        onFocus,
        modifier = modifier.height(196.dp),
        radius = 18.dp,
        accent = r.color,
        onFocus,
    ) {
        CodexCardContent(r, e)
    }
}

// The content of one codex card: the entry's portrait, its name and its rescue count.
@Composable
private fun CodexCardContent(rarity: Rarity, entry: CodexEntry) {
    RarityFrame(rarity, Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(10.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only discovered entries show their rarity ribbon; undiscovered ones show a grey pill
            // instead, so rarity stays hidden until the thing is found.
            if (entry.discovered) RarityRibbon(rarity) else Pill("UNDISCOVERED", Rosetta.mist)
            Spacer(Modifier.height(6.dp))
            // rememberImage may return null, for example while the image is not yet available; the
            // dark rounded box is drawn either way, so the card keeps its layout until a bitmap
            // exists.
            val bitmap = rememberImage(HouseholdSeed.thing(entry.character))
            Box(Modifier.size(104.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFF0B1226))) {
                if (bitmap != null) {
                    Image(
                        BitmapPainter(bitmap), null, Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        // Undiscovered entries are tinted down to a dark silhouette.
                        colorFilter = if (entry.discovered) null else ColorFilter.colorMatrix(
                            ColorMatrix().apply { setToScale(0.08f, 0.1f, 0.18f, 1f) }
                        ),
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // Both texts hide the real name and rescue count until discovery; a discovered entry
            // reads like "×4 rescued".
            Text(
                if (entry.discovered) entry.name else "???",
                color = Rosetta.cream, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                if (entry.discovered) "×${entry.rescues} rescued" else "Not yet found",
                color = Rosetta.mist, fontSize = 11.sp,
            )
        }
    }
}

/**
 * Detail view of one codex entry: its picture, rarity ribbon, name, lore
 * and, once discovered, the rescue progress towards the next rarity.
 */
@Composable
private fun CodexDetail(e: CodexEntry, h: Household, modifier: Modifier) {
    // Unlike the card, the detail panel always shows the picture and ribbon, even for undiscovered
    // entries; only the name and lore texts are masked.
    val r = e.rarity.ui()
    Glass(modifier, tint = r.glow) {
        Column(Modifier.fillMaxSize().padding(18.dp)) {
            AssetImage(
                HouseholdSeed.thing(e.character),
                Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .border(2.dp, r.color, RoundedCornerShape(16.dp)),
            )
            Spacer(Modifier.height(12.dp))
            RarityRibbon(r)
            Text(
                if (e.discovered) e.name else "Undiscovered",
                color = Rosetta.cream,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(top = 6.dp),
            )
            Text(
                if (e.discovered) e.lore else "Somewhere in the house, something is waiting to be found.",
                color = Rosetta.mist,
                style = MaterialTheme.typography.bodyMedium.copy(fontStyle = FontStyle.Italic),
                modifier = Modifier.padding(top = 6.dp),
            )
            // The weighted spacer pushes the rescue counter and progress bar to the bottom of the
            // panel, whatever the length of the lore.
            Spacer(Modifier.weight(1f))
            if (e.discovered) {
                // Rarities whose ordinal is 0, 1 or 2 show the next threshold; any higher ordinal
                // reads MAX RARITY instead. The bar below still divides by nextAt in both cases.
                Text(
                    "RESCUES ${e.rescues}" +
                        if (r.ordinal < 3) " · NEXT RARITY AT ${e.nextAt}" else " · MAX RARITY",
                    color = r.color, fontSize = 11.sp, fontWeight = FontWeight.Black,
                    letterSpacing = 1.4.sp,
                )
                Spacer(Modifier.height(6.dp))
                // Progress bar: rescues so far against the count for the next rarity
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0x33FFFFFF))
                ) {
                    // The fill fraction is rescues over nextAt, clamped to 0..1. For example, 3
                    // rescues with nextAt 5 gives 0.6, and 7 rescues with nextAt 5 is clamped to a
                    // full bar.
                    Box(
                        Modifier
                            .fillMaxWidth((e.rescues.toFloat() / e.nextAt).coerceIn(0f, 1f))
                            .height(8.dp)
                            .clip(RoundedCornerShape(50))
                            .background(r.color)
                    )
                }
                // Shown only when firstBy is set; the id is resolved through h.kid, unlike the
                // passport's streak feed, which uses firstOrNull.
                e.firstBy?.let { kidId ->
                    Text(
                        "First found by ${h.kid(kidId).name}",
                        color = Rosetta.mist, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        }
    }
}

/** Passport screen: the stamp grid, today's finished items and each kid's streaks. */
@Composable
fun PassportScreen(household: Household) {
    // Same focus pattern as the codex: one requester, attached to the first stamp and requested
    // once on entry.
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    ScreenFrame(
        "PASSPORT & STREAKS",
        "Stamps and streaks",
        "Each kind of task has its own stamp. Do your daily tasks every day to grow your streak.",
    ) {
        // Left: a weighted paper booklet holding the stamp grid. Right: a fixed 380 dp glass panel
        // for today's activity and streaks.
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {

            // Passport booklet: stamp page with a binding line down the middle
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Brush.horizontalGradient(listOf(Color(0xFFEFE3CB), Rosetta.paper, Color(0xFFEFE3CB)))),
            ) {
                // A thin, dark, translucent line centred over the paper gradient draws the
                // booklet's binding behind the stamps.
                Box(Modifier.align(Alignment.Center).width(2.dp).fillMaxHeight().background(Color(0x22000000)))
                // Three stamp columns inside 18 dp of padding; the grid scrolls when there are
                // more stamps than fit on the page.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize().padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    itemsIndexed(household.stamps) { index, stamp ->
                        // The first stamp takes the initial focus.
                        StampCell(stamp, household, if (index == 0) Modifier.focusRequester(first) else Modifier)
                    }
                }
            }
            Spacer(Modifier.width(20.dp))

            // Right: today's feed + streaks
            Glass(Modifier.width(380.dp).fillMaxHeight()) {
                Column(Modifier.fillMaxSize().padding(18.dp)) {
                    Text(
                        "TODAY", color = Rosetta.gold,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 2.sp),
                    )
                    Spacer(Modifier.height(6.dp))
                    // Today's finished history rows, newest first, matched by comparing each row's
                    // day with household.todayDate.
                    val done = household.history.filter { it.day == household.todayDate }
                        .sortedByDescending { it.atMs }
                    // The formatter is remembered so it is built once rather than on every
                    // recomposition. Locale.US pins the AM/PM marker text; the time itself still
                    // follows the device's default time zone.
                    val clockFmt = remember { SimpleDateFormat("h:mm a", Locale.US) }
                    // Three cases in priority order: history rows for today, else the last four
                    // entries of household.today, else a plain "nothing yet" line. Only one source
                    // is ever shown.
                    if (done.isNotEmpty()) {
                        done.take(4).forEach { row ->
                            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                // A row whose kid id no longer matches any kid is still listed,
                                // just without an avatar.
                                household.kids.firstOrNull { it.id == row.kidId }?.let {
                                    AssetImage(HouseholdSeed.avatar(it.avatar), Modifier.size(34.dp).clip(CircleShape))
                                }
                                Spacer(Modifier.width(10.dp))
                                Column {
                                    val time = clockFmt.format(Date(row.atMs))
                                    Text(time, color = Rosetta.mist, fontSize = 11.sp)
                                    // The score suffix appears only for scored rows: 7 right of 10
                                    // gives " · 7 of 10 right", while a total of 0 leaves only the
                                    // title.
                                    val scoreNote = if (row.total > 0) " · ${row.right} of ${row.total} right" else ""
                                    Text("${row.title}$scoreNote", color = Rosetta.cream, fontSize = 14.sp, maxLines = 1)
                                }
                            }
                        }
                    } else if (household.today.isNotEmpty()) {
                        // takeLast keeps the four most recent entries, assuming household.today is
                        // stored oldest first; they are shown in stored order, not reversed.
                        household.today.takeLast(4).forEach { ev ->
                            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                AssetImage(HouseholdSeed.avatar(household.kid(ev.kidId).avatar), Modifier.size(34.dp).clip(CircleShape))
                                Spacer(Modifier.width(10.dp))
                                Column { Text(ev.time, color = Rosetta.mist, fontSize = 11.sp); Text(ev.text, color = Rosetta.cream, fontSize = 14.sp, maxLines = 1) }
                            }
                        }
                    } else Text("Nothing finished yet today.", color = Rosetta.mist, fontSize = 14.sp)

                    Spacer(Modifier.height(14.dp)); RailHeader("Streaks"); Spacer(Modifier.height(6.dp))
                    household.kids.forEach { k ->
                        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            AssetImage(HouseholdSeed.avatar(k.avatar), Modifier.size(28.dp).clip(CircleShape))
                            Spacer(Modifier.width(8.dp))
                            Text(k.name, modifier = Modifier.width(70.dp), color = Rosetta.cream, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            // A streak of 1 reads "1 day in a row" and 3 reads "3 days in a row";
                            // a streak of 0 or less shows the invitation in grey.
                            Text(if (k.streak > 0) "🔥 ${k.streak} ${if (k.streak == 1) "day" else "days"} in a row" else "Start a streak today",
                                color = if (k.streak > 0) Rosetta.ember else Rosetta.mist, fontSize = 14.sp)
                        }
                        // Up to three habit streaks for this child.
                        household.habits.filter { k.id in it.kidIds }.take(3).forEach { hab ->
                            val s = hab.streaks[k.id] ?: 0
                            Row(Modifier.padding(start = 36.dp, top = 1.dp, bottom = 1.dp), verticalAlignment = Alignment.CenterVertically) {
                                // A blank habit icon falls back to a check mark; the weighted
                                // title gives way to the streak count at the right edge.
                                Text("${hab.icon.ifBlank { "✓" }} ${hab.title}", color = Rosetta.mist, fontSize = 13.sp, maxLines = 1, modifier = Modifier.weight(1f))
                                Text(if (s > 0) "🔥 $s" else "·", color = if (s > 0) Rosetta.ember else Rosetta.mist, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One passport stamp, inked on the page like the reward screen's stamp. An earned stamp shows the
 * day it was earned and the kid who earned it; one not yet earned is a faint outline.
 */
@Composable
private fun StampCell(stamp: Stamp, household: Household, modifier: Modifier) {
    // Focus is tracked locally for this stamp only, and only to restyle its background and border.
    var focused by remember { mutableStateOf(false) }
    val earned = stamp.earnedOn != null
    // by holds a kid id; a kid no longer in the household leaves the date alone on the stamp.
    val kid = household.kids.firstOrNull { it.id == stamp.by }
    // onFocusChanged sits before focusable in the chain so it observes the focus state of the
    // focusable node that follows it; in the other order the callback would not see this cell gain
    // focus.
    Box(
        modifier.height(170.dp).clip(RoundedCornerShape(16.dp))
            .background(if (focused) Rosetta.ember.copy(alpha = 0.12f) else Color.Transparent)
            .border(if (focused) 3.dp else 1.dp, Rosetta.ink.copy(alpha = if (focused) 0.6f else 0.12f), RoundedCornerShape(16.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        // Every stamp is drawn tilted by 12 degrees; an unearned one keeps the same art at 15%
        // alpha, which gives the faint outline.
        AssetImage(
            HouseholdSeed.stamp(stamp.asset),
            Modifier.size(96.dp).graphicsLayer { rotationZ = -12f; alpha = if (earned) 1f else 0.15f },
            contentScale = ContentScale.Fit,
        )
        // listOfNotNull drops a missing kid, so the top line is the earned day alone or the day
        // and the kid's name joined by " · ", all in capitals.
        Text(
            if (earned) listOfNotNull(stamp.earnedOn, kid?.name).joinToString(" · ").uppercase() else "NOT YET EARNED",
            Modifier.align(Alignment.TopCenter).padding(top = 8.dp),
            color = if (earned) Rosetta.ember else Rosetta.ink.copy(alpha = 0.4f),
            fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp, maxLines = 1,
        )
        // The stamp's name is always shown along the bottom; it is dimmed, not hidden, while the
        // stamp is unearned.
        Text(
            stamp.name.uppercase(), Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
            color = Rosetta.ink.copy(alpha = if (earned) 1f else 0.45f),
            fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp, maxLines = 1,
        )
    }
}

/**
 * The shop: pick a kid, buy outfits and decor with coins, and put an owned outfit on or take it off.
 * onPurchase(kidId, itemId) returns false when the purchase is refused; onEquip(kidId, itemId)
 * equips an owned outfit, and a null itemId takes it off.
 */
@Composable
fun ShopScreen(
    household: Household,
    onPurchase: (kidId: String, itemId: String) -> Boolean,
    onEquip: (kidId: String, itemId: String?) -> Unit,
) {
    // Like the codex, the shop needs at least one kid: the first one shops until another is picked.
    val kidId = remember { mutableStateOf(household.kids.first().id) }
    // The item whose tile last took focus; it drives the outfit preview in the side panel and is
    // reset whenever another kid is picked.
    val focused = remember { mutableStateOf<ShopItem?>(null) }
    // The message shown in the side panel; null means nothing is shown.
    val toast = remember { mutableStateOf<String?>(null) }
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    // A toast clears itself after three seconds; a new message starts the wait again.
    LaunchedEffect(toast.value) { if (toast.value != null) { delay(3000); toast.value = null } }
    ScreenFrame(
        "THE SHOP",
        "Spend your coins",
        "Outfits for your avatar and decor for the house, bought with the coins your tasks earn.",
    ) {
        // The kid is looked up again on each recomposition, so coins, ownership and equipped state
        // always come from the latest household snapshot.
        ShopScreenContent(household, household.kid(kidId.value), first, kidId, focused, onEquip, onPurchase, toast)
    }
}

/**
 * The shop: a rail of avatar outfits for the selected kid and a rail of house decor on the left,
 * with a glass side panel for the focused item on the right.
 */
@Composable
private fun ShopScreenContent(
    household: Household,
    kid: Kid,
    first: FocusRequester,
    kidId: MutableState<String>,
    focused: MutableState<ShopItem?>,
    onEquip: (String, String?) -> Unit,
    onBuy: (String, String) -> Boolean,
    toast: MutableState<String?>,
) {
    // ── Kid picker + coins ──
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One button per kid; a filled star and the Lime tone mark the selected kid. Only the
        // first button carries the requester, so the picker row takes the initial focus.
        household.kids.forEachIndexed { i, k ->
            RosettaButton(
                label = k.name,
                onClick = remember(k) { { kidId.value = k.id; focused.value = null } },
                emoji = if (k.id == kidId.value) "★" else "☆",
                tone = if (k.id == kidId.value) ButtonTone.Lime else ButtonTone.Glass,
                modifier = Modifier
                    .padding(end = 10.dp)
                    .then(if (i == 0) Modifier.focusRequester(first) else Modifier),
            )
        }
        Spacer(Modifier.weight(1f))
        // The three chips show the selected kid's coins, pocket money formatted in the household
        // currency, and streak.
        StatChip("🪙", "${kid.coins} coins")
        Spacer(Modifier.width(10.dp))
        StatChip("💰", money(household.currency, kid.money), accent = Rosetta.lime)
        Spacer(Modifier.width(10.dp))
        StatChip("🔥", "${kid.streak} day streak", accent = Rosetta.ember)
    }

    Spacer(Modifier.height(8.dp))

    // ── Outfit and decor rails (left), focused item panel (right) ──
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f)) {
            RailHeader("Outfits for ${kid.name}")
            Spacer(Modifier.height(8.dp))
            // Outfits are per kid: only avatar items tagged with the selected kid's id are listed.
            // Decor below is shared by the whole household.
            val avatars = household.shop.filter { it.kind == ItemKind.Avatar && it.kidId == kidId.value }
            ItemRail(
                items = avatars, kid = kid, household = household,
                onFocus = remember { { item: ShopItem -> focused.value = item } },
                onClick = remember(kid, onEquip, onBuy) { { item: ShopItem ->
                    onItemTapped(kid, onEquip, onBuy, toast, item)
                } },
            )

            Spacer(Modifier.height(14.dp))
            RailHeader("Decor for the house")
            Spacer(Modifier.height(8.dp))
            val decor = household.shop.filter { it.kind == ItemKind.Decor }
            ItemRail(
                items = decor, kid = kid, household = household,
                onFocus = remember { { item: ShopItem -> focused.value = item } },
                onClick = remember(household, onBuy, kid) { { item: ShopItem ->
                    onDecorTapped(household, onBuy, kid, toast, item)
                } },
            )
        }

        Spacer(Modifier.width(20.dp))

        Glass(Modifier.width(360.dp).fillMaxHeight()) {
            // The side panel receives the holders themselves rather than their values, so it
            // re-reads focus and toast each time they change.
            ShopGlassContent(
                household = household,
                kid = kid,
                focused = focused,
                toast = toast,
            )
        }
    }
}

// Tapping an owned item toggles it: equipping the item that is already worn takes it off.
private fun onItemTapped(
    kid: Kid,
    onEquip: (String, String?) -> Unit,
    onBuy: (String, String) -> Boolean,
    toast: MutableState<String?>,
    item: ShopItem,
) {
    // Checks ownership first, so an item already owned is never sent to onBuy again.
    if (kid.owned.contains(item.id)) {
        // The item that is already worn is toggled off by passing null. For example, if equipped
        // is "hat" and "hat" is tapped, onEquip gets null.
        onEquip(kid.id, if (kid.equipped == item.id) null else item.id)
        // kid is the snapshot taken before onEquip ran, so this test still sees the old equipped
        // value, and the message matches the toggle made just above.
        toast.value =
            if (kid.equipped == item.id) "Took off the ${item.name}" else "${kid.name} is wearing the ${item.name}!"
    } else if (onBuy(kid.id, item.id)) {
        // A successful purchase only buys the outfit; the kid has to tap it again to wear it.
        toast.value = "${kid.name} bought the ${item.name}!"
    } else {
        toast.value = "Not enough coins yet. Finish a task!"
    }
}

private fun onDecorTapped(
    household: Household,
    onBuy: (String, String) -> Boolean,
    kid: Kid,
    toast: MutableState<String?>,
    item: ShopItem,
) {
    // The when branches are tried in order, so onBuy is reached only for decor not yet on the
    // house, and a refused purchase falls through to the coins message.
    toast.value =
        when {
            household.decor.contains(item.id) -> "The ${item.name} is already on the house"
            onBuy(kid.id, item.id) -> "${kid.name} added the ${item.name} to the house!"
            else -> "Not enough coins yet. Finish a task!"
        }
}

@Composable
private fun BoxScope.ShopGlassContent(
    household: Household,
    kid: Kid,
    focused: MutableState<ShopItem?>,
    toast: MutableState<String?>,
) {
    // Panel order from top to bottom: the kid's avatar and level, the toast, the chest model,
    // pocket money, then the wish list.
    Column(modifier = Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Focusing an outfit previews it on the kid's ring; a decor item, or no focus at all,
            // shows the kid's own avatar.
            val previewId = focused.value?.takeIf { it.kind == ItemKind.Avatar }?.avatar ?: kid.avatar
            AvatarRing(HouseholdSeed.avatar(previewId), kid.levelProgress, 84.dp, level = kid.level)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(kid.name, color = Rosetta.cream, style = MaterialTheme.typography.headlineSmall)
                Text("${kid.title} · level ${kid.level}", color = Rosetta.mist, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        // The toast sits directly under the avatar row and takes up no space when it is null.
        toast.value?.let { Text(it, color = Rosetta.lime, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2) }
        Model3D("models/chest.glb", Modifier.fillMaxWidth().height(150.dp), 2.1f, 35f, 22f)
        RailHeader("Pocket money")
        Text(money(household.currency, kid.money), color = Rosetta.lime, style = MaterialTheme.typography.displaySmall.copy(fontWeight = FontWeight.Bold))
        Text("Real money from Mom and Dad, earned with daily tasks.", color = Rosetta.mist, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        RailHeader("${kid.name}'s wish list")
        Spacer(Modifier.height(6.dp))
        // Bought wishes are dropped, and at most three of the kid's remaining wishes are shown, in
        // list order.
        val wishes = household.wishlist.filter { it.kidId == kid.id && it.status != "bought" }.take(3)
        // The empty message and the forEach below are mutually exclusive, since an empty list
        // draws no rows.
        if (wishes.isEmpty()) Text("Nothing yet. Mom or Dad can add something you're saving for from their phone.", color = Rosetta.mist, fontSize = 13.sp)
        wishes.forEach { WishRow(it, kid, household.currency) }
    }
}

@Composable
private fun WishRow(item: WishItem, kid: Kid, currency: String) {
    // Approved wishes, or a price of 0 or less, count as fully saved; otherwise saved money is
    // divided by price and clamped to 0..1. For example, 15 saved against a price of 10 gives a
    // full bar.
    val progress = if (item.status == "approved" || item.price <= 0) 1f
        else (kid.money / item.price).toFloat().coerceIn(0f, 1f)
    Column(Modifier.padding(vertical = 5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🎁 ${item.title}", color = Rosetta.cream, fontSize = 14.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
            Text(money(currency, item.price), color = Rosetta.gold, fontSize = 14.sp,
                fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(50))
            .background(Color(0x33FFFFFF))) {
            // The fill never drops below 3% width, so an empty bar still shows a sliver; it turns
            // lime once the progress reaches 1.
            Box(Modifier.fillMaxWidth(progress.coerceAtLeast(0.03f)).height(8.dp)
                .clip(RoundedCornerShape(50))
                .background(if (progress >= 1f) Rosetta.lime else Rosetta.gold))
        }
        // Status is checked before progress, so a requested wish reads "waiting" even when enough
        // money is saved. The last branch shows the shortfall, price minus money.
        val hint = when {
            item.status == "requested" -> "Asked Mom & Dad. Waiting for a yes"
            item.status == "approved" -> "Yes! Mom & Dad are getting it"
            progress >= 1f -> "Enough saved! Ask Mom & Dad on your phone"
            else -> "${money(currency, item.price - kid.money)} more to go"
        }
        // The hint turns lime when the wish is fully saved, or when its status is anything other
        // than "saving".
        Text(hint, color = if (progress >= 1f || item.status != "saving") Rosetta.lime
            else Rosetta.mist, fontSize = 12.sp)
    }
}

@Composable
private fun ItemRail(
    items: List<ShopItem>,
    kid: Kid,
    household: Household,
    onFocus: (ShopItem) -> Unit,
    onClick: (ShopItem) -> Unit,
) {
    // The rail hands every tile its own focus and click callback, each bound to the item at that
    // index.
    LazyRow(
        contentPadding = PaddingValues(6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Items are keyed by id, so a tile keeps its focus and state when the list changes.
        // Compose requires these keys to be unique within the rail.
        items(items.size, key = { items[it].id }) { i ->
            val locked = !kid.owned.contains(items[i].id) && kid.coins < items[i].price
            RewardTile(items[i], household.currency, locked, width = 158.dp,
                onFocus = { onFocus(items[i]) }, onClick = { onClick(items[i]) })
        }
    }
}

/**
 * One shop item: its picture, name and price in coins (the coins LocalRepository.buy spends), so
 * [currency] stays off the tile. A locked item, not owned and not yet affordable, is dimmed under
 * a padlock.
 */
@Composable
private fun RewardTile(
    item: ShopItem,
    currency: String,
    locked: Boolean,
    width: Dp,
    onFocus: () -> Unit,
    onClick: () -> Unit,
) {
    // The tile is 52 dp taller than it is wide, which leaves room for the two text lines under the
    // square-ish picture; at the rail's 158 dp width that is 210 dp. Locked tiles get a grey
    // accent instead of gold.
    FocusCard(onClick, Modifier.width(width).height(width + 52.dp), radius = 18.dp, accent = if (locked) Rosetta.mist else Rosetta.gold, onFocus = onFocus) {
        Column(Modifier.fillMaxSize().padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(12.dp)).background(Color(0xFF0B1226)),
                contentAlignment = Alignment.Center,
            ) {
                // The picture is always drawn; a locked tile only lowers its alpha and lays the
                // padlock glyph over the centre of the box.
                AssetImage(
                    HouseholdSeed.item(item.asset),
                    Modifier.fillMaxSize().graphicsLayer { alpha = if (locked) 0.35f else 1f },
                    contentScale = ContentScale.Fit,
                )
                if (locked) Text("🔒", fontSize = 30.sp)
            }
            Spacer(Modifier.height(6.dp))
            Text(item.name, color = Rosetta.cream, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The price is always the coin price; a locked tile prints it in grey.
            Text("🪙 ${item.price}", color = if (locked) Rosetta.mist else Rosetta.gold, fontSize = 13.sp, fontWeight = FontWeight.Black)
        }
    }
}
