package app.rosetta.tv.data

/** One agent speaking. */
data class AgentEvent(
    val agent: Agent,
    val message: String,
    /** Time of the event in milliseconds. */
    val atMs: Long,
    val confidence: Float? = null,
    /** A tool name, if any. */
    val tool: String? = null,
)
