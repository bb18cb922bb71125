package app.rosetta.tv.ui.collection

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Kid
import app.rosetta.tv.data.ShopItem
import app.rosetta.tv.data.WishItem
import app.rosetta.tv.ui.reward.money
import app.rosetta.tv.ui.theme.Rosetta

@Composable
private fun WishRow(item: WishItem, kid: Kid, currency: String) {
    // Approved wishes and wishes priced zero or below count as fully saved, which also keeps a
    // zero price out of the division. Anything else is the savings ratio clamped to 0..1.
    val progress = if (item.status == "approved" || item.price <= 0) 1f
        else (kid.money / item.price).toFloat().coerceIn(0f, 1f)
    Column(Modifier.padding(vertical = 5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🎁 ${item.title}", color = Rosetta.cream, fontSize = 14.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
            Text(money(currency, item.price), color = Rosetta.gold, fontSize = 14.sp,
                fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(50))
            .background(Color(0x33FFFFFF))) {
            // Draw at least 3% width so an empty bar still shows a sliver.
            Box(Modifier.fillMaxWidth(progress.coerceAtLeast(0.03f)).height(8.dp)
                .clip(RoundedCornerShape(50))
                .background(if (progress >= 1f) Rosetta.lime else Rosetta.gold))
        }
        // Status checks come before progress, so a requested or approved wish shows its status
        // hint even when enough is saved.
        val hint = when {
            item.status == "requested" -> "Asked Mom & Dad. Waiting for a yes"
            item.status == "approved" -> "Yes! Mom & Dad are getting it"
            progress >= 1f -> "Enough saved! Ask Mom & Dad on your phone"
            else -> "${money(currency, item.price - kid.money)} more to go"
        }
        // Lime means fully saved or any status other than "saving".
        Text(hint, color = if (progress >= 1f || item.status != "saving") Rosetta.lime
            else Rosetta.mist, fontSize = 12.sp)
    }
}

@Composable
private fun ItemRail(
    items: List<ShopItem>,
    kid: Kid,
    household: Household,
    onFocus: (ShopItem) -> Unit,
    onClick: (ShopItem) -> Unit,
) {
    LazyRow(
        contentPadding = PaddingValues(6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Keying by id keeps each tile's state with its item when the list changes. Ids must be
        // unique, because LazyRow rejects duplicate keys.
        items(items.size, key = { items[it].id }) { i ->
            val locked = !kid.owned.contains(items[i].id) && kid.money < items[i].price
            RewardTile(items[i], household.currency, locked, width = 158.dp,
                onFocus = { onFocus(items[i]) }, onClick = { onClick(items[i]) })
        }
    }
}
