package app.rosetta.tv.ui.collection

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.rosetta.tv.data.CodexEntry
import app.rosetta.tv.data.Household
import app.rosetta.tv.ui.kit.FocusCard
import app.rosetta.tv.ui.reward.ui

@Composable
fun CodexScreen(household: Household) {
    // codex must not be empty, because first() throws on an empty list. The selection is
    // remembered once, so it keeps its first entry until a card takes focus.
    var focused by remember { mutableStateOf(household.codex.first()) }
    val first = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached to a composed node, so a failure
    // here is dropped and the screen opens with no preset focus.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }

    ScreenFrame(
        "THE SQUAD",
        "Lost Things you brought home",
        "Put the same thing back again and again, and its card gets rarer. Earned, never random.",
    ) {
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.weight(1f),
            ) {
                // Only the first card carries the requester, which lets the initial focus land on
                // it.
                itemsIndexed(household.codex) { i, e ->
                    CodexCard(e, if (i == 0) Modifier.focusRequester(first) else Modifier) { focused = e }
                }
            }
            Spacer(Modifier.width(20.dp))
            // The detail pane stays 300dp wide, and the grid's weight gives it whatever width is
            // left.
            CodexDetail(focused, household, Modifier.width(300.dp).fillMaxHeight())
        }
    }
}

@Composable
private fun CodexCard(e: CodexEntry, modifier: Modifier, onFocus: () -> Unit) {
    val r = ui(e.rarity)
    FocusCard(
        onFocus,
        modifier = modifier.height(196.dp),
        radius = 18.dp,
        accent = r.color,
        onFocus,
    ) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.SpaceBetween) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(44.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Paper)
                        .border(1.dp, Ink.copy(0.1f), RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center,
                ) { ChalkIconView(ChalkKey.fromEmojiKey(e.profile.emojiKey), tint = r.color, size = 28.dp) }
                // The weighted spacer pushes the badge to the right edge of the row.
                Spacer(Modifier.weight(1f))
                RarityBadge(e.rarity)
            }
            Column {
                Text(e.profile.name, fontWeight = FontWeight.Bold, fontSize = 18.sp, color = Ink, maxLines = 1)
                // Up to 3 returns, one square is shown per return, so 2 gives "▪▪  2 returns".
                // Above that the text becomes "seen 5×". A negative count would make take() throw.
                Text(
                    if (e.tries <= 3) "▪▪▪".take(e.tries) + "  ${e.tries} returns" else "seen ${e.tries}×",
                    style = MonoStyle.copy(fontSize = 12.sp), color = InkFaint, letterSpacing = 1.sp,
                )
            }
        }
    }
}
