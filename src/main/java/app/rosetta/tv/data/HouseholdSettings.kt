package app.rosetta.tv.data

/** The household's own settings: [ttsOn] lets the keeper read its lines aloud. */
data class HouseholdSettings(val ttsOn: Boolean = true)
