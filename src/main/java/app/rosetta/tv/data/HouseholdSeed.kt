/*
 * Holds the fixed seed data for a household: asset path constants and path builders, catalogs of
 * bosses, squad members, stamps and rooms, and small placement rectangles. initial() builds a
 * starting Household from these catalogs, and referenceScan() returns a fixed list of LostThing
 * findings. Nothing here changes after the object is initialized, so callers can use it in any
 * order. initial() passes the same rooms, squadCatalog and stampCatalog lists on every call. The
 * kid, quest and shop lists are built anew each time.
 */
package app.rosetta.tv.data

/**
 * Kotlin runs the property initializers in declaration order when the object is first touched, so
 * rooms and the catalogs exist before initial() or room() reads them.
 */
object HouseholdSeed {

    // Asset paths of the fixed scene art.
    const val ARENA = "rosetta/bosses/arena.webp"
    const val COIN = "rosetta/ui/coin.webp"
    const val MOVIE_ART = "rosetta/movie_night.webp"
    const val HOME_ART = "rosetta/home_base.webp"
    const val STONE_ART = "rosetta/stone.webp"
    const val BEFORE = "rosetta/reference/room_before.webp"
    const val AFTER_PARTIAL = "rosetta/reference/room_after_partial.webp"
    const val AFTER_DONE = "rosetta/reference/room_after_done.webp"
    /**
     * emptyStars() builds exactly this many placeholder glyphs, with ids "star1" through "star9".
     */
    const val STAR_GOAL = 9

    /**
     * Three bosses. Each entry repeats its id as its fourth argument.
     */
    internal val bosses = listOf(
        Boss("kraken", "The Sock Kraken", "Eight arms. Zero matching socks.", "kraken", "Playroom", 1200),
        Boss("golem", "The Laundry Golem", "Built from every shirt you dropped this week.", "golem", "Laundry corner", 1500),
        Boss("tornado", "The Toy Tornado", "Spins faster every time a toy is left out.", "tornado", "Living room", 1800),
    )

    /**
     * Every entry starts with 0 and null. The eight ids match the eight keys of residence, and the
     * five ids in referenceScan() are a subset of them.
     */
    internal val squadCatalog = listOf(
        CodexEntry("sock", "The Lonely Sock", "Always one step from its pair. Loves the laundry basket.", 0, null),
        CodexEntry("dino", "Rex", "Fierce on the rug, shy in the toy box. Roars only at bedtime.", 0, null),
        CodexEntry("bricks", "The Brick Gang", "Three bricks who refuse to be apart. Home: the brick bin.", 0, null),
        CodexEntry("books", "The Sleepy Books", "They nap wherever they land. Dream of the top shelf.", 0, null),
        CodexEntry("jacket", "The Crumpled Jacket", "Hangs around chairs. Secretly wants its hook.", 0, null),
        CodexEntry("sneakers", "The Sneaker Twins", "Run off in different directions. Meet again by the door.", 0, null),
        CodexEntry("teddy", "Old Teddy", "Has seen everything. Asks only for a pillow.", 0, null),
        CodexEntry("mug", "The Little Mug", "Forgotten on desks. Belongs back in the kitchen.", 0, null),
    )

    /**
     * stampFor() can return five of these six ids; it never returns "s_quiz". The third field does
     * not always echo the id, for example "s_daily" uses "night".
     */
    internal val stampCatalog = listOf(
        Stamp("s_homework", "Homework Hero", "homework", null, null),
        Stamp("s_rescue", "Room Rescuer", "rescue", null, null),
        Stamp("s_daily", "Daily Hero", "night", null, null),
        Stamp("s_quiz", "Quiz Night Star", "parcel", null, null),
        Stamp("s_kitchen", "Kitchen Crew", "kitchen", null, null),
        Stamp("s_garden", "Garden Keeper", "garden", null, null),
    )

    /**
     * Private, so it is reached only through initial() and room(). The first two rooms pass a kid
     * id from initial() as a fourth argument, and the other three take Room's default.
     */
    private val rooms = listOf(
        Room("arjun_room", "Arjun's room", NormRect(0.282F, 0.28F, 0.5F, 0.521F), "arjun"),
        Room("meera_room", "Meera's room", NormRect(0.509F, 0.28F, 0.723F, 0.521F), "meera"),
        Room("kitchen", "Kitchen", NormRect(0.282F, 0.54F, 0.5F, 0.82F)),
        Room("living", "Living room", NormRect(0.509F, 0.54F, 0.723F, 0.82F)),
        Room("balcony", "Balcony", NormRect(0.736F, 0.378F, 0.807F, 0.54F)),
    )

    /**
     * One small box per squad id, with fractional coordinates. Most are 0.035 wide by 0.06 tall
     * (sock spans 0.3 to 0.335 and 0.455 to 0.515), and teddy is 0.04 wide.
     */
    internal val residence = mapOf(
        "sock" to NormRect(0.3F, 0.455F, 0.335F, 0.515F),
        "dino" to NormRect(0.445F, 0.455F, 0.48F, 0.515F),
        "bricks" to NormRect(0.54F, 0.455F, 0.575F, 0.515F),
        "books" to NormRect(0.395F, 0.455F, 0.43F, 0.515F),
        "sneakers" to NormRect(0.655F, 0.455F, 0.69F, 0.515F),
        "teddy" to NormRect(0.6F, 0.755F, 0.64F, 0.815F),
        "jacket" to NormRect(0.68F, 0.755F, 0.715F, 0.815F),
        "mug" to NormRect(0.33F, 0.755F, 0.365F, 0.815F),
    )

    /**
     * These builders only interpolate a key into a folder and add ".webp", without checking the
     * key, so thing("sock") gives "rosetta/things/sock.webp".
     */
    fun thing(c: String) = "rosetta/things/$c.webp"
    fun glyph(a: String) = "rosetta/glyphs/$a.webp"
    fun avatar(a: String) = "rosetta/avatars/$a.webp"
    fun item(a: String) = "rosetta/shop/$a.webp"
    /** The base avatar key of a kid is its id. */
    fun baseAvatar(kidId: String): String = kidId
    fun boss(a: String) = "rosetta/bosses/$a.webp"
    fun stamp(a: String) = "rosetta/stamps/$a.webp"

    // Picks the stamp a quest earns from its kind and room.
    fun stampFor(q: Quest): String = when {
        // Kind checks come before room checks, so a study quest in the kitchen earns "s_homework",
        // not "s_kitchen".
        q.isStudy -> "s_homework"
        q.isHabit -> "s_daily"
        // Room ids are compared as raw strings. Any room other than balcony or kitchen falls
        // through to "s_rescue".
        q.roomId == "balcony" -> "s_garden"
        q.roomId == "kitchen" -> "s_kitchen"
        else -> "s_rescue"
    }

    /**
     * Returns a new list on each call. Each glyph has an empty second field, "star" as its third
     * and null as its fourth.
     */
    fun emptyStars(): List<Glyph> =
        (1..STAR_GOAL).map { Glyph("star$it", "", "star", null) }

    /**
     * A linear search over the five seeded rooms. An unknown id never yields null: it gets a new
     * Room with that id, an empty name and a centered box from 0.4 to 0.6. The fallback is rebuilt
     * on every call.
     */
    fun room(id: String): Room = rooms.firstOrNull { it.id == id }
        ?: Room(id, "", NormRect(0.4F, 0.4F, 0.6F, 0.6F))

    // ──────── the starting household ────────
    fun initial() = Household(
        "The Rao family",
        listOf(
            Kid("arjun", "Arjun", 8, "arjun", grade = "Grade 3", money = 0.0),
            Kid("meera", "Meera", 6, "meera", grade = "Grade 1", money = 0.0),
        ),
        rooms,
        listOf(
            Quest("q_arjun_homework", "arjun", "arjun_room", "Fractions homework", "", xpReward = 80, coinReward = 35,
                kind = QuestKind.Study, needsParent = true),
            Quest("q_meera_homework", "meera", "meera_room", "Adding and taking away", "", xpReward = 80, coinReward = 35,
                kind = QuestKind.Study, needsParent = true),
            Quest("q_arjun_room", "arjun", "arjun_room", "Tidy your room", "", xpReward = 75, coinReward = 30),
            Quest("q_meera_room", "meera", "meera_room", "Tidy your room", "", xpReward = 75, coinReward = 30),
            Quest("q_kitchen", "arjun", "kitchen", "Kitchen crew: clear the table", "", xpReward = 75, coinReward = 30),
            Quest("q_balcony", "meera", "balcony", "Water the balcony garden", "", xpReward = 75, coinReward = 30),
        ),
        emptyStars(),
        squadCatalog,
        stampCatalog,
        listOf(
            ShopItem("hat", "Explorer hat", "hat", 60, ItemKind.Avatar, "arjun", "arjun_hat"),
            ShopItem("cape", "Hero cape", "cape", 120, ItemKind.Avatar, "arjun", "arjun_cape"),
            ShopItem("crown", "Paper crown", "crown", 50, ItemKind.Avatar, "meera", "meera_crown"),
            ShopItem("shades", "Star shades", "shades", 90, ItemKind.Avatar, "meera", "meera_shades"),
            ShopItem("lights", "Fairy lights", "lights", 80, ItemKind.Decor, null, null, NormRect(0.3F, 0.17F, 0.7F, 0.27F)),
            ShopItem("lemon", "Lemon tree", "lemon", 70, ItemKind.Decor, null, null, NormRect(0.8F, 0.7F, 0.88F, 0.84F)),
            ShopItem("telescope", "Telescope", "telescope", 110, ItemKind.Decor, null, null, NormRect(0.74F, 0.25F, 0.81F, 0.37F)),
            ShopItem("cat", "Sleepy cat", "cat", 150, ItemKind.Decor, null, null, NormRect(0.56F, 0.74F, 0.63F, 0.83F)),
            ShopItem("kite", "Red kite", "kite", 40, ItemKind.Decor, null, null, NormRect(0.8F, 0.08F, 0.88F, 0.22F)),
            ShopItem("popcorn", "Popcorn machine", "popcorn", 200, ItemKind.Decor, null, null, NormRect(0.66F, 0.68F, 0.72F, 0.8F)),
        ),
        emptySet(),
        emptyList(),
        null,
        pairingCode = "R4KX",
        live = false,
        parents = listOf(Parent("mom", "Mom", "mom"), Parent("dad", "Dad", "dad")),
    )

    // ──────── the reference scan's findings ────────
    fun referenceScan() = listOf(
        LostThing("sock", "A lonely sock", "sock", NormRect(0.219F, 0.898F, 0.309F, 0.970F), 1, "the laundry basket"),
        LostThing("dino", "Rex the dinosaur", "dino", NormRect(0.314F, 0.645F, 0.503F, 0.762F), 1, "the toy box"),
        LostThing("bricks", "The brick gang", "bricks", NormRect(0.511F, 0.755F, 0.610F, 0.866F), 1, "the brick bin"),
        LostThing("books", "Five sleepy books", "books", NormRect(0.676F, 0.779F, 0.808F, 0.940F), 1, "the bookshelf"),
        LostThing("jacket", "The crumpled jacket", "jacket", NormRect(0.570F, 0.289F, 0.682F, 0.596F), 1, "the hooks by the window"),
    )
}
