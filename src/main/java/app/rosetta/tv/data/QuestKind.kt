/*
 * Names the three mission kinds a quest can have; a quest defaults to Tidy.
 */
package app.rosetta.tv.data

enum class QuestKind { Tidy, Study, Habit }
