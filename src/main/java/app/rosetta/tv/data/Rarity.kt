/*
 * Four rarity tiers whose declaration order runs Common to Legendary.
 */
package app.rosetta.tv.data

enum class Rarity { Common, Rare, Epic, Legendary }
