package app.rosetta.tv.data

/** An event in a kid's day; [stamp] is optional. */
data class DayEvent(val time: String, val kidId: String, val text: String, val stamp: String?)
