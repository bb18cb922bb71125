package app.rosetta.tv.ui.growth

import androidx.compose.foundation.background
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
import app.rosetta.tv.data.HistoryRow
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.theme.Rosetta

@Composable
private fun Homework(study: List<HistoryRow>, modifier: Modifier) {
    // Glass card listing the three most recent checked worksheets.
    Glass(modifier) {
        Column(Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 14.dp)) {
            Text("✦ HOMEWORK THE AI TUTOR CHECKED", style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 2.sp), color = Rosetta.cream)
            Spacer(Modifier.height(8.dp))
            if (study.isEmpty()) Text("Nothing checked yet. Snap a worksheet from the phone and it shows up here.", color = Rosetta.mist, fontSize = 14.sp)
            // Newest first by `at`, so only the three most recent rows show; fewer rows just draw
            // fewer lines, and an empty list leaves only the message above.
            study.sortedByDescending { it.at }.take(3).forEach { s ->
                // Score bar: share of right answers, with a small minimum so it stays visible.
                val pct = (s.right.toFloat() / s.total)
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A blank topic falls back to the title. The fixed 230dp width makes every bar
                    // start at the same x across rows.
                    Text(s.topic.ifBlank { s.title }, fontSize = 14.sp, color = Rosetta.cream, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(230.dp))
                    Box(Modifier.weight(1f).height(10.dp).clip(RoundedCornerShape(50)).background(Color(0x22FFFFFF)), contentAlignment = Alignment.TopStart) {
                        // The 0.03 floor keeps a 0-right score visible as a sliver. At 0.8 or
                        // above the fill turns lime, otherwise gold; for example, 4/5 = 0.8 shows
                        // lime and 7/10 shows gold.
                        Box(Modifier.fillMaxWidth(pct.coerceAtLeast(0.03f)).fillMaxHeight().clip(RoundedCornerShape(50)).background(if (pct >= 0.8f) Rosetta.lime else Rosetta.gold))
                    }
                    Text("  ${s.right}/${s.total}", fontSize = 14.sp, color = Rosetta.gold, fontWeight = FontWeight.Bold)
                    // Skills are joined first and then lowercased as one string, and the line is
                    // drawn only when the list has entries.
                    if (s.skills.isNotEmpty()) Text("  practise: ${s.skills.joinToString(", ").lowercase()}", fontSize = 12.sp, color = Rosetta.mist, maxLines = 1, modifier = Modifier.width(220.dp))
                }
            }
        }
    }
}
