/*
 * Mirrors a household's state from an HTTP API into a LocalRepository and sends the TV's own
 * actions back to that API. A coroutine started at construction fetches the whole household JSON
 * about once a second, parses it into model objects while caching photos and voice clips on disk,
 * then replaces the delegate's state through applyRemote. Each action edits local state first and
 * then fires a POST without waiting for it. Three id sets and the primed flag are shared across
 * polls, so emotes, messages and rewards already present on the first poll are recorded but never
 * replayed.
 */
package app.rosetta.tv.data

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The real data path: state comes from the household API, polled every
 * second, not from anything baked into the APK.
 *
 * Wraps [LocalRepository] rather than replacing it, so pressing *open a quest*
 * on the TV flips the board instantly and only then asks the server to record
 * the same fact. The screen never waits on a round trip it could render
 * without.
 */
class CloudRepository(
    context: Context,
    private val apiUrl: String,
    private val scope: CoroutineScope,
    private val code: String = "",
) : RosettaRepository {

    /** Delegate that owns the optimistic state the UI reads. */
    private val local = LocalRepository(scope).also { it.setLive(code) }

    /**
     * These are the delegate's own flows, so optimistic local edits and polled server state both
     * reach the UI on the same streams.
     */
    override val household: StateFlow<Household> = local.household
    override val rewards: SharedFlow<QuestReward> = local.rewards

    // One client for API calls, photos and voice clips.
    private val http = OkHttpClient.Builder()
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    /**
     * Created up front under the app cache. A file here is reused by name on every later poll, so
     * a name must change whenever its content does.
     */
    private val photoDir = File(context.cacheDir, "photos").apply { mkdirs() }
    private val voiceDir = File(context.cacheDir, "voice").apply { mkdirs() }

    /** Emote ids already played, so each plays once. */
    private val seenEmotes = mutableSetOf<String>()

    /** Feed-message ids already spoken aloud, same reason. */
    private val seenMessages = mutableSetOf<String>()

    /** Quests whose reward has already played while they stay Done. */
    private val rewarded = mutableSetOf<String>()

    /**
     * Set once the first poll has finished. That poll seeds the seen sets
     * silently; only what changes afterwards plays emotes, messages and
     * rewards.
     */
    private var primed = false

    /**
     * The loop runs until the scope is cancelled. Because the delay starts only after a poll ends,
     * the real period is the poll's duration plus one second. The seen sets and primed are used
     * only inside poll, which this single loop runs one call at a time.
     */
    init {
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                // Any throw (network, HTTP status, malformed JSON) is logged and the loop carries
                // on. A poll that throws before applyRemote leaves state untouched, and primed
                // stays false until one poll runs to the end.
                runCatching { poll() }.onFailure { Log.w(TAG, "poll failed: ${it.message}") }
                delay(1000)
            }
        }
    }

    // ---- TV-side actions: optimistic locally, then recorded -----------------

    override fun openQuest(questId: String) {
        // The next successful poll replaces quests with the server's list, so if the server never
        // records this open, the board reverts on that poll.
        local.openQuest(questId)
        post("/household/$code/quests/$questId/open")
    }

    override fun closeQuest(questId: String) {
        local.closeQuest(questId)
        post("/household/$code/quests/$questId/close")
    }

    override fun buy(kidId: String, itemId: String): Boolean {
        // Looked up before the local buy, so an id missing from the shop throws
        // NoSuchElementException before anything changes.
        val item = household.value.shop.first { it.id == itemId }
        // Nothing is posted when the local buy refuses, so the server only hears about purchases
        // the board already accepted.
        return if (!local.buy(kidId, itemId)) {
            false
        } else {
            // Price and kind travel with the request. An item with no avatar sends the kid's id as
            // its avatar.
            post(
                "/household/$code/kids/$kidId/buy",
                JSONObject()
                    .put("itemId", itemId)
                    .put("price", item.price)
                    .put("kind", if (item.kind == ItemKind.Decor) "decor" else "avatar")
                    .put("avatar", item.avatar ?: kidId),
            )
            true
        }
    }

    override fun equip(kidId: String, itemId: String?) {
        local.equip(kidId, itemId)
        // A null itemId unequips: equip("k1", null) posts {"itemId": null, "avatar": "k1"}. A
        // non-null id missing from the shop throws here, after the local equip has already run.
        val avatar = itemId?.let { id -> household.value.shop.first { it.id == id }.avatar } ?: kidId
        post(
            "/household/$code/kids/$kidId/equip",
            JSONObject().put("itemId", itemId ?: JSONObject.NULL).put("avatar", avatar),
        )
    }

    /**
     * These act on the local delegate only and send nothing to the server. devPhoneUpload does
     * nothing at all.
     */
    override fun devPhoneUpload(questId: String) = Unit
    override fun startRaid() = local.startRaid()
    override fun emote(kidId: String, emoji: String) = local.emote(kidId, emoji)
    override fun devRaidHit() = local.devRaidHit()
    override fun applyArenaHits(hits: List<Hit>) = local.applyArenaHits(hits)

    /**
     * Correctness is decided locally. The choice must equal the matching practice question's
     * answer, so choosing 2 where the answer is 2 stores Answer(2, true), and an unknown
     * questionId stores false.
     */
    override fun answerPractice(questId: String, questionId: String, choice: Int) {
        // Only the first answer to a question counts.
        local.applyRemote { h ->
            h.copy(
                quests = h.quests.map { q ->
                    if (q.id != questId || q.answers.containsKey(questionId)) q
                    else q.copy(answers = q.answers + (questionId to
                        Answer(choice, q.practice.find { it.id == questionId }?.answer == choice)))
                },
            )
        }
        // Sent even when the local step ignored a repeat answer. That leaves the server to keep or
        // drop it.
        post(
            "/household/$code/quests/$questId/answer",
            JSONObject().put("questionId", questionId).put("choice", choice),
        )
    }

    /**
     * Nothing changes locally. The quiz appears once a later poll returns a quiz object, whose
     * questions come from the server.
     */
    override fun startQuiz() = post("/household/$code/quiz/start", JSONObject().put("count", 8))

    /**
     * Only the first answer to each quiz question is kept locally, from whichever kid gives it
     * first.
     */
    override fun answerQuiz(questionId: String, kidId: String, choice: Int) {
        local.applyRemote { h ->
            val quiz = h.quiz ?: return@applyRemote h
            // With no quiz loaded, or an answer already stored for this question, state is
            // returned unchanged. The POST below is still sent.
            if (quiz.answers.any { it.questionId == questionId }) return@applyRemote h
            // An unknown question id makes q null, so the answer is stored as incorrect.
            val q = quiz.questions.find { it.id == questionId }
            h.copy(
                quiz = quiz.copy(
                    answers = quiz.answers + QuizAnswer(
                        questionId = questionId, kidId = kidId, choice = choice,
                        correct = q != null && q.answer == choice,
                    ),
                ),
            )
        }
        post(
            "/household/$code/quiz/answer",
            JSONObject().put("questionId", questionId).put("kidId", kidId).put("choice", choice),
        )
    }

    /**
     * Local first, then recorded, like openQuest.
     */
    override fun noteMovieWatched() {
        local.noteMovieWatched()
        post("/household/$code/movie/watched")
    }

    /**
     * TV-time requests and usage are not applied locally. The tvTime block from the next poll is
     * what shows their effect.
     */
    override fun requestTvTime() = post("/household/$code/tvtime/request")
    override fun useTvTime(minutes: Int) = post("/household/$code/tvtime/use", JSONObject().put("minutes", minutes))

    // ---- TV → cloud ----------------------------------------------------------

    private fun post(path: String, body: JSONObject = JSONObject()) {
        // Each POST runs in its own coroutine, so several may be in flight at once and can reach
        // the server in any order. The response status is not checked; only thrown errors are
        // logged. The body is closed straight away.
        scope.launch(Dispatchers.IO) {
            runCatching {
                http.newCall(
                    Request.Builder()
                        .url(apiUrl + path)
                        .post(body.toString().toRequestBody("application/json".toMediaType()))
                        .build(),
                ).execute().close()
            }.onFailure { Log.w(TAG, "POST $path failed: ${it.message}") }
        }
    }

    // ---- cloud → TV ----------------------------------------------------------

    /** Pull the whole household and adopt it. */
    private fun poll() {
        // A non-2xx reply throws here and aborts the whole poll before any seen set or state is
        // touched.
        val body = http.newCall(
            Request.Builder().url("$apiUrl/household/$code").build(),
        ).execute().use { res ->
            if (!res.isSuccessful) error("HTTP ${res.code}")
            res.body!!.string()
        }
        // Malformed JSON throws here with the same effect.
        val root = JSONObject(body)

        // Play emotes not seen before.
        root.optJSONArray("emotes")?.objects()?.forEach { e ->
            val id = e.optString("id")
            // add runs before the primed check, so the first poll records every id without playing
            // it. For example, poll one sees e1 (recorded, silent); poll two sees e1 again (add is
            // false) and a new e2 (played). Blank ids are skipped and never recorded.
            if (id.isNotBlank() && seenEmotes.add(id) && primed) {
                local.emote(e.getString("kidId"), e.getString("emoji"))
            }
        }

        // Say new family-room messages aloud. Skip the first poll, or
        // launching the app replays the whole history.
        root.optJSONArray("feed")?.objects()
            ?.filter { it.optString("kind") == "message" }
            ?.forEach { m ->
                val id = m.getString("id")
                // Unlike emotes, a message without an id throws on getString and aborts the rest
                // of this poll.
                if (seenMessages.add(id) && primed) {
                    // Any clip is downloaded on the polling thread before the message is applied,
                    // so the message arrives already holding its local file path, or null.
                    val audio = m.optJSONObject("data")?.optString("audioUrl")
                        ?.takeIf { it.isNotBlank() }?.let(::cacheVoice)
                    // Recorded whether or not a clip came with it.
                    local.applyRemoteMessage(
                        FamilyMessage(id, m.optString("title"), m.optString("body"),
                            System.currentTimeMillis(), audio),
                    )
                }
            }

        // Decode the new photos BEFORE touching state, so the board never flips
        // to a card whose evidence has not loaded yet.
        val quests = root.getJSONArray("quests").objects().map { q -> parseQuest(q) }
        // Parsed before applyRemote as well, so a malformed kid or quest throws and leaves the
        // whole household unchanged.
        val kids = root.getJSONArray("kids").objects().map { k -> parseKid(k) }

        // Most fields are replaced outright. When the JSON omits them, name, parents, currency and
        // settings keep their current values; decor, habits, wishlist, history and coach become
        // empty; tvTime becomes a default TvTime; quiz becomes null; and memories becomes 0.
        local.applyRemote { current ->
            current.copy(
                name = root.optString("name", current.name),
                kids = kids,
                quests = quests,
                glyphs = stars(root),
                codex = squad(root.optJSONArray("squad")),
                stamps = stamps(root.optJSONArray("stamps")),
                decor = root.optJSONArray("decor")?.strings()?.toSet() ?: emptySet(),
                quiz = root.optJSONObject("quiz")?.let { q ->
                    Quiz(
                        id = q.getString("id"),
                        title = q.optString("title", "Family Quiz Night"),
                        questions = questions(q.optJSONArray("questions")),
                        answers = q.optJSONArray("answers")?.objects()?.map { a ->
                            QuizAnswer(a.getString("questionId"), a.getString("kidId"),
                                a.getInt("choice"), a.optBoolean("correct"))
                        } ?: emptyList(),
                    )
                },
                parents = root.optJSONArray("parents")?.objects()
                    ?.map { p -> Parent(p.getString("id"), p.optString("name"), p.optString("avatar", p.getString("id"))) }
                    ?: current.parents,
                habits = root.optJSONArray("habits")?.objects()?.map { h -> parseHabit(h) } ?: emptyList(),
                wishlist = root.optJSONArray("wishlist")?.objects()?.map { w ->
                    WishItem(w.getString("id"), w.getString("kidId"), w.optString("title"),
                        w.optDouble("price", 0.0), w.optString("status", "saving"))
                } ?: emptyList(),
                tvTime = root.optJSONObject("tvTime")?.let { t -> parseTv(t, root) } ?: TvTime(),
                history = root.optJSONArray("history")?.objects()?.map { r -> parseHistory(r) } ?: emptyList(),
                coach = root.optJSONObject("digest")?.let { d ->
                    d.keys().asSequence().associateWith { k ->
                        val o = d.getJSONObject(k)
                        // Each digest key is kept as it stands. Its value must be an object, or
                        // the poll throws.
                        CoachNotes(o.optString("headline"), o.optJSONArray("notes")?.strings() ?: emptyList())
                    }
                } ?: emptyMap(),
                currency = root.optJSONObject("settings")?.optString("currency", current.currency) ?: current.currency,
                memories = root.optJSONArray("memories")?.length() ?: 0,
                todayDate = root.optString("today"),
                settings = root.optJSONObject("settings")?.let { HouseholdSettings(it.optBoolean("ttsOn", true)) } ?: current.settings,
            )
        }

        // Hand the reward to the board for the celebration, for quests that
        // reached Done with a reward attached; its star is the slot the server filled.
        // A quest no longer Done leaves the set, so a reopened one that is done again plays again.
        rewarded.retainAll { id -> quests.any { it.id == id && it.stage == QuestStage.Done } }
        // The star on the reward is swapped for the last slot in household.value with the same
        // name and earnedBy, read after applyRemote. If no slot matches, the reward's own glyph is
        // kept. Only quests that are Done and carry a lastReward are considered.
        quests.filter { it.stage == QuestStage.Done && it.reward != null }.forEach { q ->
            if (rewarded.add(q.id) && primed) local.emitReward(q.reward!!.let { r -> r.copy(glyph = r.glyph?.let { g ->
                household.value.glyphs.lastOrNull { it.name == g.name && it.earnedBy == g.earnedBy } ?: g }) })
        }
        // Set only at the end of a poll that ran through. If an earlier poll failed partway, ids
        // it had already added stay recorded and will stay silent.
        primed = true
    }

    /**
     * Only id is required. Avatar falls back to the id and level to 1. equipped becomes null when
     * blank or the literal "null", which optString returns for a JSON null.
     */
    private fun parseKid(k: JSONObject) = Kid(
        id = k.getString("id"),
        name = k.optString("name"),
        age = k.optInt("age"),
        avatar = k.optString("avatar", k.getString("id")),
        level = k.optInt("level", 1),
        xp = k.optInt("xp"),
        coins = k.optInt("coins"),
        streak = k.optInt("streak"),
        owned = k.optJSONArray("owned")?.strings()?.toSet() ?: emptySet(),
        equipped = k.optString("equipped").takeIf { it.isNotBlank() && it != "null" },
        grade = k.optString("grade"),
        money = k.optDouble("money", 0.0),
    )

    /** starsGoal slots (nine by default), filled in order from the earned ones. */
    private fun stars(root: JSONObject): List<Glyph> {
        // Slot i takes the i-th earned star, and earned stars beyond the goal are dropped. With a
        // goal of 3 and two earned stars, the third slot is Glyph("star3", "", "star", null).
        val got = root.optJSONArray("stars")?.objects().orEmpty()
        return (0 until root.optInt("starsGoal", HouseholdSeed.STAR_GOAL)).map { i ->
            got.getOrNull(i)?.let { g ->
                Glyph(g.optString("id", "star${i + 1}"), g.optString("title"), "star", g.optString("earnedBy"))
            } ?: Glyph("star${i + 1}", "", "star", null)
        }
    }

    /** Catalogue order from squadCatalog, filled in from what the cloud tallies. */
    private fun squad(earned: JSONArray?): List<CodexEntry> {
        // If the same character appears twice, the later entry wins. Characters missing from
        // squadCatalog are ignored, and a blank firstBy becomes null.
        val byId = earned?.objects()?.associateBy { it.getString("character") }.orEmpty()
        return HouseholdSeed.squadCatalog.map { e ->
            byId[e.character]?.let {
                e.copy(rescues = it.optInt("rescues"), firstBy = it.optString("firstBy").ifBlank { null })
            } ?: e
        }
    }

    /** Catalogue order from stampCatalog, dated and kid-named where earned. */
    private fun stamps(earned: JSONArray?): List<Stamp> {
        // The first row matching a catalogue id is used. Rows whose id is not in stampCatalog are
        // ignored, and unmatched catalogue stamps stay as they are.
        val rows = earned?.objects().orEmpty()
        return HouseholdSeed.stampCatalog.map { c ->
            rows.firstOrNull { it.getString("id") == c.id }
                ?.let { c.copy(earnedOn = it.optString("date"), by = it.optString("earnedBy")) }
                ?: c
        }
    }

    /**
     * Only id is required. Streaks map each key of the streaks object to its int value, with 0 for
     * non-numbers.
     */
    private fun parseHabit(h: JSONObject) = Habit(
        id = h.getString("id"), title = h.optString("title"), icon = h.optString("icon"),
        kidIds = h.optJSONArray("kidIds")?.strings() ?: emptyList(),
        proof = h.optString("proof", "none"), coins = h.optInt("coins"),
        money = h.optDouble("money", 0.0),
        streaks = h.optJSONObject("streaks")
            ?.let { s -> s.keys().asSequence().associateWith { k -> s.optInt(k) } } ?: emptyMap(),
    )

    /**
     * Both minute fields default to 45. Each waitingOn entry becomes "name: title" when the kids
     * array gives its kidId a non-blank name, and just the title otherwise.
     */
    private fun parseTv(t: JSONObject, root: JSONObject) = TvTime(
        mustDo = t.optInt("mustDo"), done = t.optInt("done"), allDone = t.optBoolean("allDone"),
        unlocked = t.optBoolean("unlocked"), needsApproval = t.optBoolean("needsApproval"),
        requested = t.optBoolean("requested"), granted = t.optBoolean("granted"),
        tvMinutes = t.optInt("tvMinutes", 45), minutesLeft = t.optInt("minutesLeft", 45),
        waitingOn = t.optJSONArray("waitingOn")?.objects()?.map { w ->
            // Prefix the kid's name where the kids list has one.
            val who = root.optJSONArray("kids")?.objects()
                ?.find { it.optString("id") == w.optString("kidId") }?.optString("name")
            (if (!who.isNullOrBlank()) "$who: " else "") + w.optString("title")
        } ?: emptyList(),
    )

    /**
     * kidId is required; every other field falls back to its optX default.
     */
    private fun parseHistory(r: JSONObject) = HistoryRow(
        kidId = r.getString("kidId"), kind = r.optString("kind"), title = r.optString("title"),
        habitId = r.optString("habitId"), day = r.optString("day"), atMs = r.optLong("atMs"),
        minutes = r.optInt("minutes"), coins = r.optInt("coins"), money = r.optDouble("money", 0.0),
        right = r.optInt("right"), total = r.optInt("total"), topic = r.optString("topic"),
        skills = r.optJSONArray("skills")?.strings() ?: emptyList(),
    )

    private fun parseQuest(q: JSONObject): Quest {
        val id = q.getString("id")
        // Kept as a nullable object, because the text and kind of the check-in below both depend
        // on whether it exists at all.
        val checkin = q.optJSONObject("checkin")

        // An unknown stage falls back to Ready. When there is no reward object, kind picks the
        // defaults: "study" gives 80 xp and 35 coins, "habit" 20 and 10, anything else 75 and 30.
        // A reward object missing xp yields 0, not the default. A photo for quest q1 opened at
        // 1000 caches as q1_before_1000.jpg.
        return Quest(
            id = id,
            kidId = q.getString("kidId"),
            roomId = q.optString("roomId"),
            title = q.getString("title"),
            glyphId = q.optString("glyphId"),
            stage = runCatching { QuestStage.valueOf(q.getString("stage")) }
                .getOrDefault(QuestStage.Ready),
            // Versioned names, so a swapped photo gets fetched rather than
            // served from disk under its old one.
            beforePhoto = q.optString("beforeUrl").takeIf { it.isNotBlank() }
                ?.let { cachePhoto("${id}_before_${q.optLong("openedAtMs")}", it) },
            afterPhoto = q.optString("afterUrl").takeIf { it.isNotBlank() }
                ?.let { cachePhoto("${id}_after_${q.optInt("attempt")}", it) },
            things = q.optJSONArray("things")?.objects()?.map { o ->
                LostThing(
                    id = o.getString("id"), name = o.getString("name"),
                    character = o.getString("character"), box = rect(o.getJSONArray("box")),
                    stars = o.optInt("stars", 1), home = o.optString("home"),
                    returned = o.optBoolean("returned"),
                )
            } ?: emptyList(),
            keeperLine = q.optString("keeperLine"),
            keeperAudio = q.optString("keeperAudioUrl").takeIf { it.isNotBlank() }?.let(::cacheVoice),
            confidence = q.optDouble("confidence", 1.0).toFloat(),
            xpReward = q.optJSONObject("reward")?.optInt("xp") ?: if (q.optString("kind") == "study") 80 else if (q.optString("kind") == "habit") 20 else 75,
            coinReward = q.optJSONObject("reward")?.optInt("coins") ?: if (q.optString("kind") == "study") 35 else if (q.optString("kind") == "habit") 10 else 30,
            needsParent = q.optBoolean("needsParent"),
            kind = when (q.optString("kind")) {
                "habit" -> QuestKind.Habit
                "study" -> QuestKind.Study
                else -> QuestKind.Tidy
            },
            homework = q.optJSONObject("homework")?.let { h ->
                Homework(
                    subject = h.optString("subject"),
                    topic = h.optString("topic"),
                    items = h.optJSONArray("items")?.objects()?.map { i ->
                        HomeworkItem(
                            id = i.getString("id"),
                            n = i.optInt("n"),
                            question = i.optString("question"),
                            kidAnswer = i.optString("kidAnswer"),
                            correct = i.optBoolean("correct"),
                            box = rect(i.getJSONArray("box")),
                            skill = i.optString("skill"),
                            hint = i.optString("hint"),
                            checkedBy = i.optString("checkedBy", ""),
                        )
                    } ?: emptyList(),
                    confidence = h.optDouble("confidence", 1.0).toFloat(),
                )
            },
            practice = questions(q.optJSONArray("practice")),
            answers = q.optJSONObject("answers")?.let { obj ->
                obj.keys().asSequence().associateWith { k ->
                    val a = obj.getJSONObject(k)
                    // choice is required and a missing correct flag reads as false.
                    Answer(a.getInt("choice"), a.optBoolean("correct"))
                }
            } ?: emptyMap(),
            log = q.optJSONArray("log")?.objects()?.map { l ->
                AgentEvent(
                    agent = runCatching { Agent.valueOf(l.getString("agent")) }
                        .getOrDefault(Agent.QuestMaster),
                    message = l.getString("message"), atMs = l.optLong("atMs"),
                    confidence = if (l.has("confidence")) l.getDouble("confidence").toFloat() else null,
                    tool = l.optString("tool").takeIf { it.isNotBlank() },
                )
            } ?: emptyList(),
            icon = q.optString("icon"),
            proof = q.optString("proof", "photo"),
            mustDo = q.optBoolean("mustDo"),
            whatISee = q.optString("whatISee"),
            checkin = checkin?.optString("note").let { if (it.isNullOrBlank()) checkin?.optString("summary").orEmpty() else it },
            checkinKind = when {
                // Checked in this order, so a check-in with both an audio and a photo URL counts
                // as "voice". A check-in with none of the three gets "tick", and no check-in gets
                // an empty kind.
                checkin == null -> ""
                checkin.optString("audioUrl").isNotBlank() -> "voice"
                checkin.optString("photoUrl").isNotBlank() -> "photo"
                checkin.optString("note").isNotBlank() -> "note"
                else -> "tick"
            },
            reward = q.optJSONObject("lastReward")?.let { r ->
                QuestReward(
                    questId = id, kidId = q.getString("kidId"), xp = r.optInt("xp"),
                    coins = r.optInt("coins"), leveledUp = r.optBoolean("levelUp"),
                    newLevel = r.optInt("level", 1),
                    glyph = if (r.optBoolean("star")) Glyph("star", q.getString("title"), "star", q.getString("kidId")) else null,
                    stamp = r.optJSONObject("stamp")?.let { s ->
                        Stamp(s.optString("id"), s.optString("name"), s.optString("asset"),
                            s.optString("date"), s.optString("earnedBy"))
                    },
                    codexUpgrades = emptyList(),
                    money = r.optDouble("money", 0.0),
                    streak = r.optInt("streak"),
                )
            },
        )
    }

    /** Best-effort, like [cacheVoice]: a photo that can't be fetched is null and the poll goes on. */
    private fun cachePhoto(name: String, url: String): String? = runCatching {
        // The name is built from server ids, so an id that would leave photoDir fails inside and
        // the photo becomes null.
        val file = inside(photoDir, "$name.jpg")
        if (!file.exists()) download(url, file)
        file.absolutePath
    }.onFailure { Log.w(TAG, "photo failed: ${it.message}") }.getOrNull()

    /** Resolves [name] under [dir], refusing names that would land outside it. */
    private fun inside(dir: File, name: String): File {
        // Any name that does not resolve directly inside dir is rejected. "../x" resolves above
        // dir and "a/b" resolves inside dir/a, so require throws IllegalArgumentException for
        // both.
        val file = File(dir, name)
        val base = dir.canonicalFile
        require(file.canonicalFile.parentFile == base) { "bad cache name: $name" }
        return file
    }

    /** Cached so repeat polls never re-fetch. Best-effort: on failure the
     *  clip is null and the message still appears. */
    private fun cacheVoice(url: String): String? = runCatching {
        // The name is the last path segment without its query, so a URL ending in /v/clip1.mp3?t=9
        // is stored as clip1.mp3. Different URLs sharing that segment share one cached file.
        val file = inside(voiceDir, url.substringBefore('?').substringAfterLast('/'))
        if (!file.exists()) download(url, file)
        file.absolutePath
    }.onFailure { Log.w(TAG, "voice clip failed: ${it.message}") }.getOrNull()

    private fun download(url: String, file: File) {
        // Stream to a sibling and rename: a half-written file would otherwise
        // pass the existence checks above and never be fetched again.
        val part = File(file.parentFile, "${file.name}.part")
        // A non-2xx reply throws before anything is copied, so the final file is never created and
        // a later poll tries again.
        http.newCall(Request.Builder().url(url).build()).execute().use { res ->
            if (!res.isSuccessful) error("HTTP ${res.code}")
            // The part file is overwritten on each attempt, so a stale one left by a failed copy
            // does no harm.
            part.outputStream().use { out -> res.body!!.byteStream().copyTo(out) }
        }
        // The final name appears only after the whole body has been copied, which is what the
        // existence checks in cachePhoto and cacheVoice rely on.
        part.renameTo(file)
    }

    /**
     * id, prompt, choices and answer are required. Choices are read by index in array order, and a
     * null array gives an empty list.
     */
    private fun questions(arr: JSONArray?): List<Question> =
        arr?.objects()?.map { o ->
            Question(
                id = o.getString("id"), prompt = o.getString("prompt"),
                choices = (0 until o.getJSONArray("choices").length()).map { o.getJSONArray("choices").getString(it) },
                answer = o.getInt("answer"),
                why = o.optString("why"), skill = o.optString("skill"),
                forKid = o.optString("forKid"), reason = o.optString("reason"),
            )
        } ?: emptyList()

    /**
     * Needs four numbers. A shorter array throws and, since quests are parsed before applyRemote,
     * aborts the whole poll.
     */
    private fun rect(a: JSONArray) = NormRect(
        a.getDouble(0).toFloat(), a.getDouble(1).toFloat(),
        a.getDouble(2).toFloat(), a.getDouble(3).toFloat(),
    )

    /**
     * Throws if any element is not an object, which aborts the caller's parse along with it.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

    private companion object {
        /**
         * Log tag used by every warning above.
         */
        const val TAG = "RosettaCloud"
    }
}
