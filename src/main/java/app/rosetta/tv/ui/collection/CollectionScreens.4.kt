package app.rosetta.tv.ui.collection

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import app.rosetta.tv.data.CodexEntry
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Household0
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.kit.RarityRibbon
import app.rosetta.tv.ui.reward.ui
import app.rosetta.tv.ui.theme.Rosetta

/**
 * Detail view of one codex entry: its picture, rarity ribbon, name, lore
 * and, once discovered, the rescue progress towards the next rarity.
 */
@Composable
private fun CodexDetail(e: CodexEntry, h: Household, modifier: Modifier) {
    // The rarity's glow and colour tint the panel, image border, label and progress bar.
    val r = e.rarity.ui()
    Glass(modifier, glow = r.glow) {
        Column(Modifier.fillMaxSize().padding(18.dp)) {
            // The picture is shown whether or not the entry is discovered.
            AssetImage(
                Household0.thing(e.character),
                Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .border(2.dp, r.color, RoundedCornerShape(16.dp)),
            )
            Spacer(Modifier.height(12.dp))
            RarityRibbon(r)
            // Undiscovered entries hide the real name and lore behind fixed placeholders.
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
            // The weighted spacer takes the leftover height, so the rescue block sits at the
            // bottom of the panel.
            Spacer(Modifier.weight(1f))
            if (e.discovered) {
                // Ordinals below 3 show the next threshold; ordinal 3 and above show MAX RARITY
                // instead.
                Text(
                    "RESCUES ${e.rescues}" +
                        if (r.ordinal < 3) " \u00b7 NEXT RARITY AT ${e.nextAt}" else " \u00b7 MAX RARITY",
                    color = r.color, fontSize = 11.sp, fontWeight = FontWeight.Black,
                    letterSpacing = (1.4).sp,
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
                    // Fill fraction is rescues divided by nextAt, capped to 0..1: 3 rescues with
                    // nextAt 5 fills 60% of the track, and rescues at or past nextAt fill it
                    // fully.
                    Box(
                        Modifier
                            .fillMaxWidth((e.rescues.toFloat() / e.nextAt).coerceIn(0f, 1f))
                            .height(8.dp)
                            .clip(RoundedCornerShape(50))
                            .background(r.color)
                    )
                }
                // The credit line appears only when firstBy is set; its name comes from the
                // household's kid lookup.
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
