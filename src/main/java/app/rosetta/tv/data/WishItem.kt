/*
 * Wish-list entry linked to a kid by kidId, with a Double price.
 */
package app.rosetta.tv.data

data class WishItem(val id: String, val kidId: String, val title: String, val price: Double, val status: String)
