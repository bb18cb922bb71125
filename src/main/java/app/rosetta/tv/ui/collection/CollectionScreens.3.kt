package app.rosetta.tv.ui.collection

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import app.rosetta.tv.data.CodexEntry
import app.rosetta.tv.data.Household0
import app.rosetta.tv.ui.common.rememberImage
import app.rosetta.tv.ui.kit.Pill
import app.rosetta.tv.ui.kit.Rarity
import app.rosetta.tv.ui.kit.RarityFrame
import app.rosetta.tv.ui.kit.RarityRibbon
import app.rosetta.tv.ui.theme.Rosetta

// This file holds part of the collection screens: the content of one codex card,
// which shows the entry's portrait, its name and its rescue count.
@Composable
private fun CodexCardContent(rarity: Rarity, entry: CodexEntry, focusCardScope: BoxScope) {
    RarityFrame(rarity, Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(10.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (entry.discovered) RarityRibbon(rarity) else Pill("UNDISCOVERED", Rosetta.mist)
            Spacer(Modifier.height(6.dp))
            // The portrait is loaded for undiscovered entries too, because it is drawn as their
            // silhouette.
            val bitmap = rememberImage(Household0.thing(entry.character))
            Box(Modifier.size(104.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFF0B1226))) {
                // While bitmap is null, only the dark 104dp box shows, so the card keeps the same
                // layout either way.
                if (bitmap != null) {
                    // The alpha scale is 1, so the portrait's outline stays visible while its
                    // colour drops. A white pixel (255, 255, 255) becomes about (20, 26, 46).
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
            // One line with an ellipsis stops a long name from pushing the rescue line down.
            Text(
                if (entry.discovered) entry.name else "???",
                color = Rosetta.cream, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Undiscovered entries hide their rescue count as well as their name.
            Text(
                if (entry.discovered) "×${entry.rescues} rescued" else "Not yet found",
                color = Rosetta.mist, fontSize = 11.sp,
            )
        }
    }
}
