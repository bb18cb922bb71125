package app.rosetta.tv.data

/**
 * Live household state as the TV sees it.
 */
data class Household(
    val name: String,
    val kids: List<Kid>,
    val rooms: List<Room>,
    val quests: List<Quest>,
    /** The glyphs forming the family's Memory Stone. */
    val glyphs: List<Glyph>,
    val codex: List<CodexEntry>,
    val stamps: List<Stamp>,
    val shop: List<ShopItem>,
    /** Owned shop-item ids. */
    val decor: Set<String>,
    val today: List<DayEvent>,
    /** The live raid, if any. */
    val raid: Raid? = null,
    /** The live quiz, if any. */
    val quiz: Quiz? = null,
    val emotes: List<Emote> = emptyList(),
    val messages: List<FamilyMessage> = emptyList(),
    /** Growth by member id. */
    val growth: Map<String, Growth> = emptyMap(),
    val pairingCode: String,
    val live: Boolean,
    val parents: List<Parent> = emptyList(),
    val habits: List<Habit> = emptyList(),
    val wishlist: List<WishItem> = emptyList(),
    val tvTime: TvTime = TvTime(),
    val history: List<HistoryRow> = emptyList(),
    val coach: Map<String, CoachNotes> = emptyMap(),
    val currency: String = "₹",
    val memories: Int = 0,
    /** The family's current date. */
    val todayDate: String = "",
    val settings: HouseholdSettings = HouseholdSettings(),
) {
    /**
     * Throws NoSuchElementException when no kid has this id, so call it only with ids taken from
     * kids.
     */
    fun kid(id: String): Kid = kids.first { it.id == id }
    /** The named room, or a neutral stand-in with an empty name. */
    fun room(id: String): Room =
        rooms.firstOrNull { it.id == id } ?: Room(id, "", NormRect(0.4f, 0.4f, 0.6f, 0.6f))
    /**
     * Returns null rather than throwing, since parents defaults to an empty list.
     */
    fun parentOrNull(id: String): Parent? = parents.firstOrNull { it.id == id }
    /**
     * Throws when no quest matches, like kid().
     */
    fun quest(id: String): Quest = quests.first { it.id == id }

    /**
     * Feeds stoneProgress: 3 of 4 earned gives 0.75. With no glyphs, progress is 0/0, which is
     * NaN, while stoneComplete is true.
     */
    val glyphsEarned: Int get() = glyphs.count { it.earned }

    /** The Memory Stone is whole once every glyph is earned. */
    val stoneComplete: Boolean get() = glyphs.all { it.earned }

    /** 0–1 toward the whole stone. */
    val stoneProgress: Float get() = glyphsEarned.toFloat() / glyphs.size
}
