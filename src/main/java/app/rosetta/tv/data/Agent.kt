package app.rosetta.tv.data

/**
 * The agent roster: each agent's chip label and its role.
 */
enum class Agent(val label: String, val role: String) {
    /**
     * Declaration order fixes each agent's ordinal and values() order; reordering entries changes
     * both.
     */
    QuestMaster("Quest Master", "orchestrates"),
    Scout("Scout", "finds"),
    Coach("Coach", "plans"),
    Judge("Judge", "verifies"),
    Router("Router", "escalates"),
    Keeper("Keeper", "speaks"),
    Tutor("Tutor", "marks"),
}
