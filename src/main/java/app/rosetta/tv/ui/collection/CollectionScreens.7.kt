package app.rosetta.tv.ui.collection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Household0
import app.rosetta.tv.data.ItemKind
import app.rosetta.tv.data.Kid
import app.rosetta.tv.data.ShopItem
import app.rosetta.tv.ui.kit.AvatarRing
import app.rosetta.tv.ui.kit.Model3D
import app.rosetta.tv.ui.kit.RailHeader
import app.rosetta.tv.ui.reward.money
import app.rosetta.tv.ui.theme.Rosetta

// Tapping an owned item toggles it: equipping the item that is already worn takes it off.
private fun onItemTapped(
    kid: Kid,
    onEquip: (String, String?) -> Unit,
    onBuy: (String, String) -> Boolean,
    toast: MutableState<String?>,
    item: ShopItem,
) {
    if (kid.owned.contains(item.id)) {
        // Passing null unequips, so tapping the item already worn takes it off instead of
        // equipping it again.
        onEquip(kid.id, if (kid.equipped == item.id) null else item.id)
        // Tests the same condition as the equip call above, so the message matches what was sent.
        setToast(
            toast,
            if (kid.equipped == item.id) "Took off the ${item.name}" else "${kid.name} is wearing the ${item.name}!",
        )
    } else if (onBuy(kid.id, item.id)) {
        setToast(toast, "${kid.name} bought the ${item.name}!")
    } else {
        setToast(toast, "Not enough coins yet. Finish a task!")
    }
}

/**
 * Decor belongs to the household, not the kid, but the kid's id is still passed to onBuy.
 */
private fun onDecorTapped(
    household: Household,
    onBuy: (String, String) -> Boolean,
    kid: Kid,
    toast: MutableState<String?>,
    item: ShopItem,
) {
    setToast(
        toast,
        when {
            // Branches run in order, so an item already on the house never reaches onBuy and no
            // purchase is attempted.
            household.decor.contains(item.id) -> "The ${item.name} is already on the house"
            onBuy(kid.id, item.id) -> "${kid.name} added the ${item.name} to the house!"
            else -> "Not enough coins yet. Finish a task!"
        },
    )
}

@Composable
private fun BoxScope.ShopGlassContent(
    household: Household,
    kid: Kid,
    focused: MutableState<ShopItem?>,
    toast: MutableState<String?>,
) {
    Column(modifier = Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only an avatar-kind focused item changes the preview. Anything else, or no focus,
            // shows the kid's own avatar.
            val previewId = focusedItem(focused)?.takeIf { it.kind == ItemKind.Avatar }?.avatar ?: kid.avatar
            AvatarRing(Household0.avatar(previewId), kid.levelProgress, 84.dp, level = kid.level)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(kid.name, color = Rosetta.cream, style = MaterialTheme.typography.headlineSmall)
                Text("${kid.title} · level ${kid.level}", color = Rosetta.mist, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        toastText(toast)?.let { Text(it, color = Rosetta.lime, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2) }
        Model3D("models/chest.glb", Modifier.fillMaxWidth().height(150.dp), 2.1f, 35f, 22f)
        RailHeader("Pocket money")
        Text(money(household.currency, kid.money), color = Rosetta.lime, style = MaterialTheme.typography.displaySmall.copy(fontWeight = FontWeight.Bold))
        Text("Real money from Mom and Dad, earned with daily tasks.", color = Rosetta.mist, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        RailHeader("${kid.name}'s wish list")
        Spacer(Modifier.height(6.dp))
        // Shows this kid's wishes that are not marked "bought", keeping list order and at most
        // three.
        val wishes = household.wishlist.filter { it.kidId == kid.id && it.status != "bought" }.take(3)
        if (wishes.isEmpty()) Text("Nothing yet. Mom or Dad can add something you're saving for from their phone.", color = Rosetta.mist, fontSize = 13.sp)
        wishes.forEach { WishRow(it, kid, household.currency) }
    }
}
