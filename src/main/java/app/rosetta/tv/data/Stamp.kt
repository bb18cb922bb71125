/*
 * Immutable stamp record; nullable earnedOn and by have no defaults.
 */
package app.rosetta.tv.data

data class Stamp(val id: String, val name: String, val asset: String, val earnedOn: String?, val by: String?)
