package app.rosetta.tv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Household0
import app.rosetta.tv.data.Kid
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.kit.AvatarRing
import app.rosetta.tv.ui.kit.FocusCard
import app.rosetta.tv.ui.theme.Rosetta
import kotlin.ranges.coerceAtLeast

/** One kid card — avatar ring carrying progress, name + title, then coins / money / streak. */
@Composable
private fun PlayerCard(
    kid: Kid,
    household: Household,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    FocusCard(
        onClick = onClick,
        modifier = modifier,
        corner = 40.dp,
        glow = Rosetta.lime,
    ) {
        Row(
            Modifier.padding(start = 6.dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarRing(
                avatar = Household0.avatar(kid.avatar),
                progress = kid.levelProgress,
                size = 54.dp,
                level = kid.level,
            )
            Spacer(Modifier.width(10.dp))
            Column(verticalArrangement = Arrangement.Top) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(kid.name, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, color = Rosetta.cream)
                    // The leading spaces separate the title from the name within the same row; the
                    // other stat texts use the same spacing.
                    Text("  ${kid.title}", fontSize = 12.sp, color = Rosetta.lime)
                }
                // Track of 130×6dp; RoundedCornerShape(50) rounds corners by 50 percent, giving
                // pill-shaped ends. The clip also trims the inner fill to that shape.
                Box(
                    Modifier
                        .padding(vertical = 3.dp)
                        .width(130.dp).height(6.dp).clip(RoundedCornerShape(50))
                        .background(Color(0x33FFFFFF)),
                ) {
                    // Fill width is the fraction of the track's width, so the bar mirrors the same
                    // levelProgress the avatar ring draws.
                    Box(
                        Modifier
                            .fillMaxWidth(kid.levelProgress.coerceAtLeast(0.03f))
                            .fillMaxHeight()
                            .background(Brush.horizontalGradient(listOf(Color(0xFF8CC21A), Rosetta.lime))),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AssetImage("rosetta/ui/coin.webp", Modifier.size(14.dp), ContentScale.Fit)
                    Text(" ${kid.coins}", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Rosetta.gold)
                    // Currency symbol goes directly before the money(...) text, with no space
                    // between them.
                    Text("  \uD83D\uDCB0${household.currency}${money(kid.money)}", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Rosetta.moss)
                    Text("  \uD83D\uDD25${kid.streak}", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Rosetta.ember)
                }
            }
        }
    }
}
