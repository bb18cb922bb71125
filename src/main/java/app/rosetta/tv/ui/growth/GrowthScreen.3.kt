package app.rosetta.tv.ui.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.HistoryRow
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Kid
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.theme.Rosetta

/**
 * The tile fills the height its parent gives it, so tiles in one row line up.
 */
@Composable
private fun StatTile(label: String, value: String, sub: String, modifier: Modifier, color: Color = Rosetta.gold) = Glass(
    modifier.fillMaxHeight()
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 16.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        Text(label.uppercase(), color = Rosetta.mist, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp))
        // The value is kept to one line and clipped if too long, while sub below ends in an
        // ellipsis instead.
        Text(value, color = color, maxLines = 1, style = MaterialTheme.typography.displaySmall.copy(fontWeight = FontWeight.Bold))
        Text(sub, color = Rosetta.mist, fontSize = 13.sp, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
    }
}

@Composable
private fun HabitCalendar(h: Household, kid: Kid, rows: List<HistoryRow>, days: List<String>, modifier: Modifier) {
    // One line per habit of this kid, followed by the homework and tidy-up lines;
    // each line carries the set of days on which it was done.
    val habitLines = h.habits.filter { kid.id in it.kidIds }.map { hb ->
        Line("${hb.icon.ifBlank { "✓" }} ${hb.title}", Rosetta.lime, hb.streaks[kid.id] ?: 0, rows.filter { it.habitId == hb.id }.map { it.day }.toSet())
    }
    // Homework and tidy-up lines are matched by row kind rather than habit id, and they get a null
    // streak, which sets them apart from habits whose missing streak counts as 0.
    val lines = habitLines + listOf(
        Line("📘 Homework", Rosetta.sky, null, rows.filter { it.kind == "study" }.map { it.day }.toSet()),
        Line("🧸 Tidy-ups", Rosetta.gold, null, rows.filter { it.kind == "tidy" }.map { it.day }.toSet()),
    )
    Glass(modifier) {
        habitCalendarGlass(h, lines, days, kid, this)
    }
}

/**
 * done is a set, so several rows on the same day count as one done day.
 */
private data class Line(val label: String, val color: Color, val streak: Int?, val done: Set<String>)
