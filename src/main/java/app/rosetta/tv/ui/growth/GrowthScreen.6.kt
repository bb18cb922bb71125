package app.rosetta.tv.ui.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Kid
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.theme.Rosetta

// --- Coaching note --------------------------------------------------------

@Composable
private fun CoachCard(h: Household, kid: Kid, finished: Int, modifier: Modifier) {
    // Notes are looked up by the kid's id and are null when no entry exists.
    val notes = h.coach[kid.id]
    Glass(modifier, accent = Rosetta.violet.copy(alpha = 0.35f)) {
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

            // The note body shows only when the headline has text or at least one note exists; an
            // entry with a blank headline and an empty list falls through to the placeholder, as a
            // missing entry does.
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
                // At most four notes are shown, each capped at three lines, which keeps the card's
                // height bounded; any further notes are dropped.
                for (note in notes.notes.take(4)) {
                    Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
                        // The fixed-width bullet column keeps wrapped note lines aligned with each
                        // other.
                        Text("•", color = Rosetta.violet, fontSize = 16.sp, modifier = Modifier.width(16.dp))
                        Text(
                            note, color = Rosetta.cream, fontSize = 15.sp, lineHeight = 21.sp,
                            maxLines = 3, overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            } else {
                // Below three finished tasks the count is shown, e.g. finished = 1 gives "has 1 so
                // far"; at three or more, notes are expected but not yet present.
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
