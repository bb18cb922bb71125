/*
 * Shows one kid's progress dashboard on the TV, built from a Household: a kid picker, a hero tile
 * with four stat tiles, a 14-day habit calendar, recent checked homework and a coach's-notes card.
 * GrowthScreen keeps the selected kid index as the only state and filters the household history
 * down to that kid's rows. It also derives a 14-day window of yyyy-MM-dd strings from the
 * household's today date. Those filtered lists and the day window are then handed to the private
 * composables below. Rows are matched to days by exact string equality, so history days must use
 * the same yyyy-MM-dd form that lastDays produces.
 */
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
import app.rosetta.tv.data.HouseholdSeed
import app.rosetta.tv.ui.kit.AvatarRing
import app.rosetta.tv.ui.kit.Glass
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size

/**
 * Length of the calendar window; lastDays steps back by a hard-coded 13 so that the last entry is
 * today, so that offset must stay DAYS - 1 if this changes.
 */
private const val DAYS = 14

/** Progress: a hero tile and four stat tiles above the habit calendar, homework list and coach card. */
@Composable
fun GrowthScreen(household: Household, kidId: String? = null) {
    // indexOfFirst gives -1 when kidId is null or matches no kid, and coerceAtLeast(0) turns that
    // into the first kid; remember has no key, so the choice survives recompositions with a new
    // household.
    var kidIdx by remember { mutableIntStateOf(household.kids.indexOfFirst { it.id == kidId }.coerceAtLeast(0)) }
    // The clamp keeps the saved index in range if the kids list has become shorter since it was
    // chosen, falling back to the last kid.
    val kid = household.kids[kidIdx.coerceIn(0, household.kids.lastIndex)]
    val firstFocus = remember { FocusRequester() }
    // Runs once, after the first composition has attached firstFocus to the selected kid's button;
    // requestFocus throws when the requester is attached to nothing, and runCatching swallows
    // that.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }

    // Covers the kid's whole history, not just the window; the calendar, homework list and coach
    // count all work from this list.
    val rows = household.history.filter { it.kidId == kid.id }
    // Keyed on todayDate, so the 14 strings are rebuilt only when the household's date changes.
    val days = remember(household.todayDate) { lastDays(household.todayDate) }
    // The last 7 of the 14 days form "this week"; as a set, the membership checks below need no
    // scanning.
    val week = days.takeLast(7).toSet()
    val thisWeek = rows.filter { it.day in week }
    // Only study rows with a positive total are kept, so every divisor used by the percentage tile
    // and the score bars is above zero.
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
                        emoji = if (i == kidIdx) "★" else "☆",
                        tone = if (i == kidIdx) ButtonTone.Lime else ButtonTone.Glass,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))

            Row(Modifier.fillMaxWidth().height(150.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Hero(kid, Modifier.width(380.dp).fillMaxHeight())
                // Counts rows, not days. For example, 5 tasks spread over 3 distinct days shows
                // "5" with "on 3 of 7 days".
                StatTile("Tasks this week", "${thisWeek.size}", "on ${thisWeek.map { it.day }.distinct().size} of 7 days", Modifier.weight(1f))
                val right = homework.sumOf { it.right }
                val all = homework.sumOf { it.total }
                // Integer math truncates: 7 right of 9 gives 700 / 9 = 77%; with no checked
                // homework the tile shows a dash instead.
                StatTile(
                    "Homework right",
                    if (all == 0) "–" else "${right * 100 / all}%",
                    if (all == 0) "after the first homework check" else "$right of $all answers",
                    Modifier.weight(1f),
                )
                // The big value is the kid's full balance; the subline sums only the money on this
                // week's rows.
                StatTile("Pocket money", money(household.currency, kid.money), "${money(household.currency, thisWeek.sumOf { it.money })} earned this week", Modifier.weight(1f), color = Rosetta.lime)
                // This counts the glyphs the kid has earned for the Family Goal.
                val stars = household.glyphs.count { it.earnedBy == kid.id }
                StatTile("Stars", "$stars", "for the Family Goal", Modifier.weight(1f), color = Rosetta.ember)
            }

            Spacer(Modifier.height(14.dp))
            // weight(1f) gives this row all the height left under the header and the 150dp tile
            // row.
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    HabitCalendar(household, kid, rows, days, Modifier.fillMaxWidth().weight(1f))
                    Homework(homework, Modifier.fillMaxWidth().height(150.dp))
                }
                // rows.size counts every history row of the kid, of any kind, and CoachCard uses
                // it as the number of finished tasks.
                CoachCard(household, kid, rows.size, Modifier.width(440.dp).fillMaxHeight())
            }
        }
    }
}

// The 14 days ending on [today] (or on the current date if it is blank or unparsable), as yyyy-MM-dd in IST.
private fun lastDays(today: String): List<String> {
    val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    // The parser and the calendar share one zone, so a parsed midnight formats back to the same
    // date string.
    f.timeZone = TimeZone.getTimeZone("Asia/Kolkata")
    val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))
    // A blank or unparsable today, including a null from parse hitting !!, leaves the calendar at
    // the current moment.
    runCatching { if (today.isNotBlank()) cal.time = f.parse(today)!! }
    // Starting 13 days back means the 14th entry produced below is today itself.
    cal.add(Calendar.DAY_OF_YEAR, -13)
    // Each entry is formatted before the calendar advances one day, so the list runs from oldest
    // to today; Calendar handles month and year rollover.
    return List(DAYS) { f.format(cal.time).also { cal.add(Calendar.DAY_OF_YEAR, 1) } }
}

/**
 * Parses and formats in the default zone, so the weekday matches the date string; pattern EEEEE
 * gives the one-letter narrow name, and any parse failure yields an empty label.
 */
private fun weekday(day: String): String = runCatching {
    val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day)!!
    SimpleDateFormat("EEEEE", Locale.US).format(d)
}.getOrDefault("")

// ── composables ─────────────────────────────────────────────────────────

@Composable
private fun Hero(kid: Kid, modifier: Modifier) {
    // The gold tint sets the hero apart from the plain stat tiles next to it.
    Glass(modifier = modifier, tint = Rosetta.gold.copy(alpha = 0.4f)) {
        Row(Modifier.fillMaxSize().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            AvatarRing(HouseholdSeed.avatar(kid.avatar), kid.levelProgress, size = 104.dp, level = kid.level)
            Spacer(Modifier.width(16.dp))
            Column {
                Text(kid.name, color = Rosetta.cream, style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold))
                // A blank grade adds nothing; "Grade 3" is used as it stands, while a bare "3"
                // becomes " · Grade 3".
                Text(kid.title + if (kid.grade.isBlank()) "" else if (kid.grade.startsWith("Grade")) " · ${kid.grade}" else " · Grade ${kid.grade}",
                    color = Rosetta.mist, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                Text("Level ${kid.level} · ${kid.xp} of ${kid.xpForNext} XP", color = Rosetta.lime, fontSize = 13.sp)
                // Singular for exactly one: a streak of 1 reads "1 day in a row", 4 reads "4
                // days", and 0 or less shows "No streak yet" in mist.
                Text(if (kid.streak > 0) "🔥 ${kid.streak} ${if (kid.streak == 1) "day" else "days"} in a row" else "No streak yet",
                    color = if (kid.streak > 0) Rosetta.ember else Rosetta.mist, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }
        }
    }
}

/**
 * Expression body returning Glass's result; fillMaxHeight makes each tile take the full 150dp of
 * the tile row.
 */
@Composable
private fun StatTile(label: String, value: String, sub: String, modifier: Modifier, color: Color = Rosetta.gold) = Glass(
    modifier.fillMaxHeight()
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 16.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        Text(label.uppercase(), color = Rosetta.mist, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp))
        // One line only, so a long money string cannot push the subline out of the tile.
        Text(value, color = color, maxLines = 1, style = MaterialTheme.typography.displaySmall.copy(fontWeight = FontWeight.Bold))
        Text(sub, color = Rosetta.mist, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun HabitCalendar(h: Household, kid: Kid, rows: List<HistoryRow>, days: List<String>, modifier: Modifier) {
    // One line per habit of this kid, followed by the homework and tidy-up lines;
    // each line carries the set of days on which it was done.
    val habitLines = h.habits.filter { kid.id in it.kidIds }.map { hb ->
        Line("${hb.icon.ifBlank { "✓" }} ${hb.title}", Rosetta.lime, hb.streaks[kid.id] ?: 0, rows.filter { it.habitId == hb.id }.map { it.day }.toSet())
    }
    // Homework and Tidy-ups are always appended after the kid's habits; their null streak hides
    // the flame column for them.
    val lines = habitLines + listOf(
        Line("📘 Homework", Rosetta.sky, null, rows.filter { it.kind == "study" }.map { it.day }.toSet()),
        Line("🧸 Tidy-ups", Rosetta.gold, null, rows.filter { it.kind == "tidy" }.map { it.day }.toSet()),
    )
    Glass(modifier) {
        HabitCalendarContent(h, lines, days, kid)
    }
}

/**
 * done holds yyyy-MM-dd strings; a null streak draws no flame text at all, while 0 draws an empty
 * one.
 */
private data class Line(val label: String, val color: Color, val streak: Int?, val done: Set<String>)

// Draws the habit calendar: the header, one row per habit line with its day squares and streak,
// the weekday labels, and a hint shown when no habit is assigned to the kid.
@Composable
private fun BoxScope.HabitCalendarContent(h: Household, lines: List<Line>, days: List<String>, kid: Kid) {
    /**
     * verticalArrangement.Top leaves spare height at the bottom, and the hint's weighted Spacer
     * below uses it.
     */
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // header row
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("LAST 2 WEEKS", color = Rosetta.cream, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 2.sp))
            Spacer(Modifier.weight(1f))
            Text("each square is a day it was done", color = Rosetta.mist, fontSize = 12.sp)
        }
        Spacer(Modifier.height(10.dp))
        // rows
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // Only six lines are drawn. With 5 habits plus the two fixed lines there are 7, so
            // Homework still shows but Tidy-ups is dropped.
            for (hab in lines.take(6)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The fixed 200dp label width is matched by the Spacer ahead of the weekday
                    // labels, so the letters line up under the squares.
                    Text(hab.label, color = Rosetta.cream, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(200.dp))
                    // Each square takes 36dp plus 6dp end padding, which is 42dp, the same width
                    // each weekday label gets below.
                    for (d in days) {
                        val done = hab.done.contains(d)
                        // A day counts as done when hab.done holds the exact string from days.
                        // days.last() runs only inside this loop, so it is never called on an
                        // empty list, and only the last day gets the outline.
                        Box(Modifier.padding(end = 6.dp).size(36.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (done) hab.color else Color.White.copy(alpha = 0.06f))
                            .border(width = 1.dp, if (d == days.last()) Rosetta.cream.copy(alpha = 0.6f) else Color.Transparent, shape = RoundedCornerShape(8.dp)))
                    }
                    Spacer(Modifier.width(8.dp))
                    // streak flame
                    hab.streak?.let { s -> Text(if (s > 0) "🔥 $s" else "", color = Rosetta.ember, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                }
            }
            // weekday labels
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                Spacer(Modifier.width(200.dp))
                // One label per day, in the same order as the squares, so each letter sits under
                // its column.
                for (d in days) Text(weekday(d), color = Rosetta.mist, fontSize = 12.sp, modifier = Modifier.width(42.dp))
            }
        }
        // The hint checks the household's habits directly, so it appears exactly when no habit
        // lists this kid; the weighted Spacer pushes it to the bottom of the card.
        if (h.habits.none { it.kidIds.contains(kid.id) }) {
            Spacer(Modifier.weight(1f))
            Text("Mom or Dad can add daily tasks like \"Make the bed\" or \"Read 10 pages\" from their phone. Each one gets its own row and streak.",
                color = Rosetta.mist, fontSize = 14.sp)
        }
    }
}

@Composable
private fun Homework(study: List<HistoryRow>, modifier: Modifier) {
    // Glass card listing the three most recent checked worksheets.
    Glass(modifier) {
        Column(Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 14.dp)) {
            Text("✦ HOMEWORK THE AI TUTOR CHECKED", style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 2.sp), color = Rosetta.cream)
            Spacer(Modifier.height(8.dp))
            // This message and the rows below are not exclusive branches; with an empty list the
            // loop simply draws nothing.
            if (study.isEmpty()) Text("Nothing checked yet. Snap a worksheet from the phone and it shows up here.", color = Rosetta.mist, fontSize = 14.sp)
            // Newest first by `atMs`, so only the three most recent rows show; fewer rows just draw
            // fewer lines, and an empty list leaves only the message above.
            study.sortedWith(HistoryRowByAtMsDescending()).take(3).forEach { s ->
                // Score bar: share of right answers, with a small minimum so it stays visible.
                val pct = (s.right.toFloat() / s.total)
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to the row's title when no topic is set, and cuts at 230dp.
                    Text(s.topic.ifBlank { s.title }, fontSize = 14.sp, color = Rosetta.cream, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(230.dp))
                    Box(Modifier.weight(1f).height(10.dp).clip(RoundedCornerShape(50)).background(Color(0x22FFFFFF)), contentAlignment = Alignment.TopStart) {
                        // A score of 0 still shows a 3% sliver. At 0.8 or above the bar turns
                        // lime, so 8/10 is lime and 7/10 is gold.
                        Box(Modifier.fillMaxWidth(pct.coerceAtLeast(0.03f)).fillMaxHeight().clip(RoundedCornerShape(50)).background(if (pct >= 0.8f) Rosetta.lime else Rosetta.gold))
                    }
                    Text("  ${s.right}/${s.total}", fontSize = 14.sp, color = Rosetta.gold, fontWeight = FontWeight.Bold)
                    // Skills are shown only when present, joined with commas and lowercased as one
                    // string.
                    if (s.skills.isNotEmpty()) Text("  practise: ${s.skills.joinToString(", ").lowercase()}", fontSize = 12.sp, color = Rosetta.mist, maxLines = 1, modifier = Modifier.width(220.dp))
                }
            }
        }
    }
}

// --- Coaching note --------------------------------------------------------

@Composable
private fun CoachCard(h: Household, kid: Kid, finished: Int, modifier: Modifier) {
    // Looks up this kid's notes in the household's coach map; a kid without an entry gets null and
    // the fallback text.
    val notes = h.coach[kid.id]
    Glass(modifier, tint = Rosetta.violet.copy(alpha = 0.35f)) {
        Column(
            Modifier.fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("✦", color = Rosetta.gold, fontSize = 18.sp)
                Spacer(Modifier.width(8.dp))
                Text(
                    "COACH'S NOTES", color = Rosetta.cream,
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontWeight = FontWeight.Black, letterSpacing = 2.sp
                    )
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "Written by the AI from ${kid.name}'s real week, for Mom and Dad.",
                color = Rosetta.mist, fontSize = 12.sp
            )
            Spacer(Modifier.height(14.dp))

            // Notes count as present only with a non-blank headline or at least one note; an entry
            // with neither falls through to the fallback.
            if (notes != null && (notes.headline.isNotBlank() || notes.notes.isNotEmpty())) {
                if (notes.headline.isNotBlank()) {
                    Text(
                        notes.headline, color = Rosetta.gold,
                        style = MaterialTheme.typography.headlineSmall.copy(
                            fontSize = 21.sp, lineHeight = 27.sp
                        )
                    )
                }
                Spacer(Modifier.height(12.dp))
                // At most four notes, each clipped to three lines, so the fixed-width card does
                // not overflow.
                for (note in notes.notes.take(4)) {
                    Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
                        Text("•", color = Rosetta.violet, fontSize = 16.sp, modifier = Modifier.width(16.dp))
                        Text(
                            note, color = Rosetta.cream, fontSize = 15.sp, lineHeight = 21.sp,
                            maxLines = 3, overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            } else {
                // Below three finished tasks the message says how many there are so far. For
                // example, with 1 it reads "Notes appear after 3 finished tasks. … has 1 so far."
                val msg = if (finished < 3)
                    "Notes appear after 3 finished tasks. ${kid.name} has $finished so far."
                else
                    "Notes are on the way. They refresh a few times a day."
                Text(msg, color = Rosetta.cream, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Only real activity counts: nothing here is sample data.",
                    color = Rosetta.mist, fontSize = 13.sp
                )
            }
        }
    }
}
