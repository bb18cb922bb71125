package app.rosetta.tv.data

/** The stages a mission moves through. */
enum class QuestStage { Ready, AwaitingBefore, Scanning, Found, AwaitingAfter, Verifying, Partial, Checked, Practising, Checking, Done }
