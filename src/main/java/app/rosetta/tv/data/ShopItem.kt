/*
 * Shop entry with price and kind; kidId, avatar and spot default null.
 */
package app.rosetta.tv.data

data class ShopItem(
    val id: String, val name: String, val asset: String, val price: Int, val kind: ItemKind,
    val kidId: String? = null, val avatar: String? = null, val spot: NormRect? = null,
)
