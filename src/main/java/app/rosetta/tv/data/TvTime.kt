/*
 * TV-time progress and approval flags; every field defaults, so TvTime() gives both minute counts
 * 45.
 */
package app.rosetta.tv.data

data class TvTime(
    val mustDo: Int = 0, val done: Int = 0, val allDone: Boolean = false, val unlocked: Boolean = false,
    val needsApproval: Boolean = false, val requested: Boolean = false, val granted: Boolean = false,
    val tvMinutes: Int = 45, val minutesLeft: Int = 45,
    val waitingOn: List<String> = emptyList(),
)
