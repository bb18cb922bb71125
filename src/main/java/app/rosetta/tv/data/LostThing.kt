package app.rosetta.tv.data

/**
 * One out-of-place object the scan found: [character] is its squad id, [box] where it lies in
 * the photo, [home] where it belongs, and [returned] whether it is back there.
 */
data class LostThing(
    val id: String,
    val name: String,
    val character: String,
    val box: NormRect,
    val stars: Int,
    val home: String,
    val returned: Boolean = false,
)
