/*
 * One emoji sent by a kid, with its millisecond timestamp.
 */
package app.rosetta.tv.data

data class Emote(val id: Long, val kidId: String, val emoji: String, val atMs: Long)
