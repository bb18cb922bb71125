package app.rosetta.tv.ui.collection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.ItemKind
import app.rosetta.tv.data.Kid
import app.rosetta.tv.data.ShopItem
import app.rosetta.tv.ui.kit.ButtonTone
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.kit.RailHeader
import app.rosetta.tv.ui.kit.RosettaButton
import app.rosetta.tv.ui.kit.StatChip
import app.rosetta.tv.ui.reward.money
import app.rosetta.tv.ui.theme.Rosetta

// Part of a larger screen file for the collection area of the shop. This excerpt builds the
// per-kid shop content: a row of kid selector buttons, the kid's coin, money and streak chips,
// two item rails (outfits and decor) and a glass side panel. Helpers used here live in other
// parts of the file:
//   private fun kidIdOf(kidId: MutableState<String>): String
//   private fun setKidId(kidId: MutableState<String>, s: String)
//   private fun setFocused(focused: MutableState<ShopItem?>, item: ShopItem?)
//   private fun avatarTapped(kid: Kid, onEquip: (Kid, ShopItem) -> Unit, onBuy: (Kid, ShopItem) -> Unit, toast: MutableState<String?>, item: ShopItem)
//   private fun decorTapped(household: Household, onBuy: (Kid, ShopItem) -> Unit, kid: Kid, toast: MutableState<String?>, item: ShopItem)
//   private fun ItemRail(items: List<ShopItem>, kid: Kid, h: Household, onFocus: (ShopItem) -> Unit, onClick: (ShopItem) -> Unit)
//   by name only: shopGlassContent

/**
 * The shop: a rail of avatar outfits for the selected kid and a rail of house decor on the left,
 * with a glass side panel for the focused item on the right.
 */
@Composable
private fun shopScreenContent(
    household: Household,
    kid: Kid,
    first: FocusRequester,
    kidId: MutableState<String>,
    focused: MutableState<ShopItem?>,
    onEquip: (Kid, ShopItem) -> Unit,
    onBuy: (Kid, ShopItem) -> Unit,
    toast: MutableState<String?>,
) {
    // ── Kid picker + coins ──
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the first kid's button gets the `first` requester, so focus requested through it
        // lands at the start of the picker. A star and the lime tone mark the kid whose id is in
        // `kidId`.
        household.kids.forEachIndexed { i, k ->
            RosettaButton(
                label = k.name,
                onClick = remember(k) { { setKidId(kidId, k.id); setFocused(focused, null) } },
                leading = if (k.id == kidIdOf(kidId)) "★" else "☆",
                accent = if (k.id == kidIdOf(kidId)) ButtonTone.Lime else ButtonTone.Glass,
                modifier = Modifier
                    .padding(end = 10.dp)
                    .then(if (i == 0) Modifier.focusRequester(first) else Modifier),
            )
        }
        // This weighted spacer pushes the stat chips to the right edge of the row.
        Spacer(Modifier.weight(1f))
        StatChip("🪙", "${kid.coins} coins")
        Spacer(Modifier.width(10.dp))
        StatChip("💰", money(household.currency, kid.money), accent = Rosetta.lime)
        Spacer(Modifier.width(10.dp))
        StatChip("🔥", "${kid.streak} day streak", accent = Rosetta.ember)
    }

    Spacer(Modifier.height(8.dp))

    // ── Outfit and decor rails (left), focused item panel (right) ──
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f)) {
            RailHeader("Outfits for ${kid.name}")
            Spacer(Modifier.height(8.dp))
            // Outfits are matched against the id held in `kidId`, not `kid.id`, so this rail
            // follows the picker. The list is empty when no avatar item carries that id.
            val avatars = household.shop.filter { it.kind == ItemKind.Avatar && it.kidId == kidIdOf(kidId) }
            ItemRail(
                items = avatars, kid = kid, h = household,
                onFocus = remember { { item: ShopItem -> setFocused(focused, item) } },
                onClick = remember(kid, onEquip, onBuy) { { item: ShopItem ->
                    avatarTapped(kid, onEquip, onBuy, toast, item)
                } },
            )

            Spacer(Modifier.height(14.dp))
            RailHeader("Decor for the house")
            Spacer(Modifier.height(8.dp))
            // Decor has no kid filter: every kid sees the same household items.
            val decor = household.shop.filter { it.kind == ItemKind.Decor }
            ItemRail(
                items = decor, kid = kid, h = household,
                onFocus = remember { { item: ShopItem -> setFocused(focused, item) } },
                onClick = remember(household, onBuy, kid) { { item: ShopItem ->
                    decorTapped(household, onBuy, kid, toast, item)
                } },
            )
        }

        Spacer(Modifier.width(20.dp))

        // The panel keeps a fixed 360 dp width, while the weighted rail column takes whatever
        // width is left.
        Glass(Modifier.width(360.dp).fillMaxHeight()) {
            shopGlassContent(
                glass = this,
                household = household,
                kid = kid,
                focused = focused,
                toast = toast,
            )
        }
    }
}
