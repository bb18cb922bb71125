package app.rosetta.tv.ui.growth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.HistoryRow
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Kid
import app.rosetta.tv.ui.kit.ButtonTone
import app.rosetta.tv.ui.kit.RosettaButton
import app.rosetta.tv.ui.reward.money
import app.rosetta.tv.ui.theme.Rosetta
import java.time.LocalDate
import java.time.format.DateTimeFormatter

private const val DAYS = 14

/** Progress: a hero tile and four stat tiles above the habit calendar, homework list and coach card. */
@Composable
fun GrowthScreen(household: Household, kidId: String? = null) {
    // indexOfFirst returns -1 when kidId is null or matches no kid, so the screen falls back to
    // the first kid. The remember has no key, so a later change to kidId does not reselect.
    var kidIdx by remember { mutableIntStateOf(household.kids.indexOfFirst { it.id == kidId }.coerceAtLeast(0)) }
    // This clamps an index that was remembered before the kid list shrank. There must be at least
    // one kid: with an empty list lastIndex is -1 and coerceIn throws.
    val kid = household.kids[kidIdx.coerceIn(0, household.kids.lastIndex)]
    val firstFocus = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached to a node, so the failure is
    // swallowed. The Unit key runs this once, which means picking another kid moves the requester
    // but not the focus.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }

    val rows = household.history.filter { it.kidId == kid.id }
    // The day list is rebuilt only when todayDate changes. The final seven entries of it make up
    // "this week", held as a set for the membership checks below.
    val days = remember(household.todayDate) { lastDays(household.todayDate) }
    val week = days.takeLast(7).toSet()
    val thisWeek = rows.filter { it.day in week }
    // This filter spans all of the kid's rows, not just the week. A total of 0 is left out so a
    // check with no answers cannot add to the percentage.
    val homework = rows.filter { it.kind == "study" && it.total > 0 }

    Box(
        Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF1A2550), Rosetta.night), radius = 1500f)),
    ) {
        Column(Modifier.fillMaxSize().padding(start = 44.dp, top = 26.dp, end = 40.dp, bottom = 22.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("PROGRESS", color = Rosetta.gold, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 3.sp))
                    Text("How ${kid.name} is doing", color = Rosetta.cream, style = MaterialTheme.typography.displaySmall)
                }
                // One button per kid; the selected one takes the initial focus.
                household.kids.forEachIndexed { i, k ->
                    RosettaButton(
                        k.name,
                        { kidIdx = i },
                        Modifier.padding(start = 10.dp).then(if (i == kidIdx) Modifier.focusRequester(firstFocus) else Modifier),
                        leadingIcon = if (i == kidIdx) "★" else "☆",
                        tone = if (i == kidIdx) ButtonTone.Lime else ButtonTone.Glass,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))

            Row(Modifier.fillMaxWidth().height(150.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Hero(kid, Modifier.width(380.dp).fillMaxHeight())
                // The first number counts tasks and the second counts distinct days with at least
                // one task. For example, 5 rows spread over 3 days show "5" and "on 3 of 7 days".
                StatTile("Tasks this week", "${thisWeek.size}", "on ${thisWeek.map { it.day }.distinct().size} of 7 days", Modifier.weight(1f))
                val right = homework.sumOf { it.right }
                val all = homework.sumOf { it.total }
                StatTile(
                    "Homework right",
                    if (all == 0) "–" else "${right * 100 / all}%",
                    if (all == 0) "after the first homework check" else "$right of $all answers",
                    Modifier.weight(1f),
                )
                StatTile("Pocket money", money(household.currency, kid.money), "${money(household.currency, thisWeek.sumOf { it.money })} earned this week", Modifier.weight(1f), color = Rosetta.lime)
                // This counts the kid's glyphs, which is a separate source from the kid.stars
                // shown in the hero tile.
                val stars = household.glyphs.count { it.earnedBy == kid.id }
                StatTile("Stars", "$stars", "for the Family Goal", Modifier.weight(1f), color = Rosetta.ember)
            }

            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    HabitCalendar(household, kid, rows, days, Modifier.fillMaxWidth().weight(1f))
                    Homework(homework, Modifier.fillMaxWidth().height(150.dp))
                }
                CoachCard(household, kid, rows.size, Modifier.width(440.dp).fillMaxHeight())
            }
        }
    }
}

@Composable
private fun Hero(kid: Kid, modifier: Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Brush.linearGradient(listOf(Rosetta.gold.copy(alpha = 0.19f), Rosetta.fire.copy(alpha = 0.12f)), Offset.Zero, Offset(600f, 400f)))
            .border(1.dp, Rosetta.gold.copy(alpha = 0.34f), RoundedCornerShape(8.dp))
            .padding(16.dp),
    ) {
        Text("STARS EARNED", color = Rosetta.gold, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 2.sp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("★ ", color = Rosetta.gold, fontSize = 44.sp)
            Text(kid.stars.toString(), color = Rosetta.gold, fontSize = 72.sp, fontWeight = FontWeight.Black)
        }
        Text("Comes with real glyph art from the Scribe.", color = Rosetta.gold.copy(alpha = 0.78f), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun StatTile(label: String, value: String, sub: String, modifier: Modifier, color: Color = Color.Unspecified) {
    Column(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
            .padding(14.dp),
    ) {
        Text(label.uppercase(), color = Rosetta.muted, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 2.sp))
        // Color.Unspecified serves as the "no colour given" marker and falls back to cream.
        Text(value, color = if (color == Color.Unspecified) Rosetta.cream else color, fontSize = 38.sp, fontWeight = FontWeight.Black)
        Text(sub, color = Rosetta.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun Homework(homework: List<HistoryRow>, modifier: Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
            .padding(14.dp),
    ) {
        Text("HOMEWORK DIARY", color = Rosetta.muted, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 2.sp))
        if (homework.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "No homework this fortnight.\nHomework lands on your table in the morning.",
                    color = Rosetta.muted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // This takes the last six rows in list order and shows them last-first. asReversed
                // gives a view without copying.
                homework.takeLast(6).asReversed().forEach { row ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(row.label, color = Rosetta.cream, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        // The last five characters of the day string are shown, so a yyyy-MM-dd
                        // value keeps only its MM-dd part.
                        Text(row.day.takeLast(5), color = Rosetta.muted, style = MaterialTheme.typography.bodySmall)
                        // The score is lime only for full marks, and any miss turns it ember.
                        Text("  ${row.right}/${row.total}", color = if (row.right == row.total) Rosetta.lime else Rosetta.ember, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

@Composable
private fun CoachCard(household: Household, kid: Kid, finished: Int, modifier: Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("TODAY", color = Rosetta.muted, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 2.sp), modifier = Modifier.weight(1f))
            // The date comes from the device clock and default locale, not from
            // household.todayDate, so the two can disagree around midnight.
            Text(LocalDate.now().format(DateTimeFormatter.ofPattern("EEE d MMM")), color = Rosetta.muted, style = MaterialTheme.typography.bodySmall)
        }
        Text(
            if (finished == 0) "Nothing done yet. Tap a room when you're ready." else "$finished finished today.",
            color = Rosetta.cream,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
        // These are fixed entries. The first one is tinted and tagged NEXT.
        listOf(
            "${kid.name}'s Blue Slip" to "2 tasks, 1 of them homework",
            "Family Goal" to "18 of 24 stars for Friday evening",
            "Friday" to "A 10am library morning",
            "Sunday" to "Dinner out, sleeves rolled up",
        ).forEachIndexed { i, (title, detail) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (i == 0) Rosetta.hero.copy(0.12f) else Color.White.copy(0.04f))
                    .padding(11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(title, color = Rosetta.cream, style = MaterialTheme.typography.bodyMedium)
                    Text(detail, color = Rosetta.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (i == 0) Text("NEXT", color = Rosetta.hero, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp))
            }
        }
        // This is an exact string match on status, and the owed row appears only when at least one
        // room matches.
        val overdue = household.rooms.count { it.status == "overdue" }
        if (overdue > 0) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 5.dp).clip(RoundedCornerShape(6.dp)).background(Rosetta.fire.copy(0.10f)).padding(11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Owed · $overdue overdue", color = Rosetta.cream, style = MaterialTheme.typography.bodyMedium)
                    Text("paid with a note when it's cleared", color = Rosetta.fire, style = MaterialTheme.typography.bodySmall)
                }
                Text("✉", color = Rosetta.fire, fontSize = 18.sp)
            }
        }
    }
}
