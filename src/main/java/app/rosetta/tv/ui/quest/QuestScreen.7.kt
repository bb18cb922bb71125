package app.rosetta.tv.ui.quest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.Household0
import app.rosetta.tv.data.Quest
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.theme.Rosetta

/**
 * Shows how many of the found things are back home, then each lost thing as a round
 * badge, dimmed and ticked once it has been returned.
 */
@Composable
private fun LostThingsStrip(quest: Quest) {
    // With no things the whole strip is skipped, count included.
    if (quest.things.isEmpty()) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count reads home over found: "2/3" means two of three found things are back home.
        Text(
            "${quest.home}/${quest.found}",
            color = Rosetta.gold,
            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
        )
        Text(
            "HOME",
            color = Rosetta.mist,
            style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 2.sp),
            modifier = Modifier.padding(end = 6.dp),
        )
        for (thing in quest.things) {
            // The tick sits over the badge's bottom-right corner.
            Box(contentAlignment = Alignment.TopStart) {
                // Clip comes before border, so the ring follows the circle rather than the square
                // bounds. Returned things get a lime ring and 0.55 alpha, the rest a gold ring at
                // full opacity.
                AssetImage(
                    Household0.thing(thing.character),
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .border(2.dp, if (thing.returned) Rosetta.lime else Rosetta.gold, CircleShape)
                        .graphicsLayer { alpha = if (thing.returned) 0.55f else 1f },
                )
                if (thing.returned) {
                    // Padding comes after the background, so the lime disc fills the whole 18dp
                    // while the glyph is pushed 4dp right inside it.
                    Text(
                        "✓",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(Rosetta.lime)
                            .padding(start = 4.dp),
                        color = Rosetta.night,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
        }
    }
}
