/*
 * Marks where a quest Step stands in progress; each Step holds one.
 */
package app.rosetta.tv.ui.quest

internal enum class StepState { Done, Now, Later }
