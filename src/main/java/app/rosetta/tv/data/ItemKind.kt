/*
 * Splits shop items: seeded Avatar items name a kid, Decor items a rect.
 */
package app.rosetta.tv.data

enum class ItemKind {
    Avatar,
    Decor,
}
