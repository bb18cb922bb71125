package app.rosetta.tv.data

/** A parent of the household; [avatar] is the avatar key, as for a kid. */
data class Parent(val id: String, val name: String, val avatar: String)
