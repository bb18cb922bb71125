/*
 * One quest step: its text, an ai flag, and its progress state.
 */
package app.rosetta.tv.ui.quest

internal data class Step(val text: String, val ai: Boolean, val state: StepState)
