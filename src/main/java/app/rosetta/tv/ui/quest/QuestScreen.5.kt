package app.rosetta.tv.ui.quest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.Quest
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.theme.Rosetta

// The "AI steps" section: a glass panel holding the header, the photo description, and the step rows.
@Composable
fun AiSteps(quest: Quest, name: String, modifier: Modifier) {
    Glass(modifier.fillMaxWidth(), radius = 20.dp) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Header: a gold sparkle, then "WHAT ROSETTA DID" in cream.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("✦", fontSize = 16.sp, color = Rosetta.gold)
                Spacer(Modifier.width(8.dp))
                Text(
                    "WHAT ROSETTA DID",
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontWeight = FontWeight.Black,
                        letterSpacing = 2.sp,
                    ),
                    color = Rosetta.cream,
                )
            }
            // Callout with the photo description, shown in a translucent rose box.
            if (quest.whatISee.isNotBlank()) {
                // A blank or whitespace-only description skips this whole box. The clip comes
                // before the background so the fill follows the 14dp corners, and the padding
                // comes last so the content sits inside the border.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Rosetta.rose.copy(alpha = 0.14f))
                        .border(1.dp, Rosetta.rose.copy(alpha = 0.60f), RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Alignment.Top keeps this sparkle level with the first line when the
                    // description wraps.
                    Text("✦", fontSize = 15.sp, color = Rosetta.rose)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text("What the photo showed", fontSize = 12.sp, color = Rosetta.rose, fontWeight = FontWeight.Bold)
                        // maxLines = 3 caps the box height, and longer descriptions are cut off.
                        Text(
                            quest.whatISee,
                            fontSize = 16.sp,
                            color = Rosetta.cream,
                            lineHeight = 21.sp,
                            maxLines = 3,
                        )
                    }
                }
            }
            // stepsFor runs again on every recomposition, because its result is not remembered.
            val steps = stepsFor(quest, name)
            Column {
                // Only the final row gets last = true; an empty list has lastIndex -1, so no row
                // matches and nothing is drawn.
                steps.forEachIndexed { i, step ->
                    StepRow(step, last = i == steps.lastIndex)
                }
            }
        }
    }
}
