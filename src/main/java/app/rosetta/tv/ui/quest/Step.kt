package app.rosetta.tv.ui.quest

// ── UI model ─────────────────────────────────────────────────────────────────
internal data class Step(val text: String, val ai: Boolean, val state: StepState)
