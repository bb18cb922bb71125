package app.rosetta.tv.ui.growth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Kid
import app.rosetta.tv.ui.theme.Rosetta

// Draws the habit calendar: the header, one row per habit line with its day squares and streak,
// the weekday labels, and a hint shown when no habit is assigned to the kid.
@Composable
private fun BoxScope.HabitCalendarContent(h: Household, line: List<Line>, weeks: List<String>, kid: Kid) {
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
            // Only the first six lines are drawn; any further lines are not shown.
            for (hab in line.take(6)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(hab.label, color = Rosetta.cream, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(200.dp))
                    for (d in weeks) {
                        val done = hab.done.contains(d)
                        // A day counts as done when hab.done holds the exact string from weeks.
                        // weeks.last() runs only inside this loop, so it is never called on an
                        // empty list, and only the last day gets the outline.
                        Box(Modifier.padding(end = 6.dp).size(36.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (done) hab.color else Color.White.copy(alpha = 0.06f))
                            .border(width = 1.dp, if (d == weeks.last()) Rosetta.cream.copy(alpha = 0.6f) else Color.Transparent, shape = RoundedCornerShape(8.dp)))
                    }
                    // A null streak adds no text; zero or less adds an empty one.
                    Spacer(Modifier.width(8.dp))
                    // streak flame
                    hab.streak?.let { s -> Text(if (s > 0) "🔥 $s" else "", color = Rosetta.ember, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                }
            }
            // weekday labels
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                Spacer(Modifier.width(200.dp))
                // Each label is 42dp wide, matching a 36dp square plus its 6dp end padding, and
                // the 200dp spacer above matches the habit label width, so every weekday sits
                // under its column.
                for (d in weeks) Text(weekday(d), color = Rosetta.mist, fontSize = 12.sp, modifier = Modifier.width(42.dp))
            }
        }
        // This checks the household's habits for this kid, not the line list, so the hint follows
        // assignment alone. The weighted spacer pushes it to the bottom.
        if (h.habits.none { it.kidIds.contains(kid.id) }) {
            Spacer(Modifier.weight(1f))
            Text("Mom or Dad can add daily tasks like \"Make the bed\" or \"Read 10 pages\" from their phone. Each one gets its own row and streak.",
                color = Rosetta.mist, fontSize = 14.sp)
        }
    }
}
