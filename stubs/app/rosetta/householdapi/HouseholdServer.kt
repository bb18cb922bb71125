// Stand-in for the household API server that CloudRepository talks to, which can't be had here: one household
// (code DEMO) seeded from stubs/household.json, served by GET /household/{code} and changed by each of the TV's
// POSTs the way LocalRepository changes its own; photos and clips are served from src/main/assets as /files/<path>.
package app.rosetta.householdapi

import app.rosetta.tv.data.HouseholdSeed
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-process household API on a free localhost port. "{base}" in the household's strings is served as the
 * server's own base url, "{today-N}" in the seed becomes the date N days ago.
 */
class HouseholdServer(seed: String = File("stubs/household.json").readText()) {

    private val state = JSONObject(seed.replace(Regex("""\{today-(\d+)\}""")) { day(it.groupValues[1].toLong()) })
        .put("today", day(0))
    private val t0 = now()
    private var server: HttpServer? = null
    private var base = ""
    private var port = 0

    /** A copy of the household as the next poll sees it. */
    val household: JSONObject get() = JSONObject(snapshot())

    /** Serves on 127.0.0.1 at a free port, the same one again after [stop], and returns the base url. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        port = s.address.port
        base = "http://127.0.0.1:$port"
        return base
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Changes the household server-side, as the phones and the agents would. */
    fun edit(block: (JSONObject) -> Unit) = synchronized(state) { block(state) }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/').split('/')
        val (status, body) = runCatching {
            when {
                ex.requestMethod == "GET" && path[0] == "files" ->
                    File("src/main/assets", path.drop(1).joinToString("/")).let { if (it.isFile) 200 to it.readBytes() else 404 to null }
                path[0] != "household" || path.getOrNull(1) != CODE -> 404 to null
                ex.requestMethod == "GET" && path.size == 2 -> 200 to snapshot().toByteArray()
                ex.requestMethod == "POST" ->
                    post(path.drop(2), JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" })) to null
                else -> 404 to null
            }
        }.getOrDefault(400 to null)
        ex.sendResponseHeaders(status, body?.size?.toLong() ?: -1)
        body?.let { ex.responseBody.write(it) }
        ex.close()
    }

    /** Applies one TV action: 200 when applied, 409 when refused or ignored as LocalRepository would. */
    private fun post(p: List<String>, b: JSONObject): Int = synchronized(state) {
        val applied = when (p.first() to p.last()) {
            "quests" to "open" -> open(quest(p[1]))
            "quests" to "close" -> close(quest(p[1]))
            "quests" to "answer" -> answerPractice(quest(p[1]), b.getString("questionId"), b.getInt("choice"))
            "kids" to "buy" -> buy(kid(p[1]), b)
            "kids" to "equip" -> true.also {
                kid(p[1]).put("equipped", if (b.isNull("itemId")) null else b.getString("itemId")).put("avatar", b.optString("avatar", p[1]))
            }
            "quiz" to "start" -> startQuiz(b.optInt("count", 8))
            "quiz" to "answer" -> answerQuiz(b.getString("questionId"), b.getString("kidId"), b.getInt("choice"))
            "tvtime" to "request" -> true.also { tv().put("requested", true) }
            "tvtime" to "use" -> true.also { tv().put("minutesLeft", (tv().optInt("minutesLeft", 45) - b.getInt("minutes")).coerceAtLeast(0)) }
            "movie" to "watched" -> true.also { array("memories").put(JSONObject().put("kind", "movie").put("atMs", now())) }
            else -> return 404
        }
        if (applied) 200 else 409
    }

    private fun open(q: JSONObject): Boolean {
        if (q.optString("stage", "Ready") != "Ready") return false
        val name = kid(q.getString("kidId")).optString("name")
        q.put("stage", "AwaitingBefore").put("openedAtMs", now()).put("keeperLine",
            if (q.optString("kind") == "study") "Snap your homework, $name 📸 The AI Tutor will take a look."
            else "Snap your room, $name 📸 Let's find the Lost Things.")
        log(q, "QuestMaster", "Quest opened on the TV · waiting for $name's phone")
        return true
    }

    /** Only a Done quest is removed. */
    private fun close(q: JSONObject): Boolean {
        if (q.optString("stage") != "Done") return false
        array("quests").remove(objects(array("quests")).indexOf(q))
        return true
    }

    /** The first answer to a question stands; the last one finishes the quest and pays out. */
    private fun answerPractice(q: JSONObject, questionId: String, choice: Int): Boolean {
        val answers = q.optJSONObject("answers") ?: JSONObject().also { q.put("answers", it) }
        if (q.optString("stage") != "Practising" || answers.has(questionId)) return false
        val practice = objects(q.getJSONArray("practice"))
        answers.put(questionId, JSONObject().put("choice", choice)
            .put("correct", practice.first { it.getString("id") == questionId }.getInt("answer") == choice))
        if (answers.length() == practice.size) {
            val right = answers.keys().asSequence().count { answers.getJSONObject(it).getBoolean("correct") }
            q.put("stage", "Done").put("keeperLine", "$right of ${practice.size} in practice. " +
                "That's how skills level up, ${kid(q.getString("kidId")).optString("name")} ⚡")
            log(q, "QuestMaster", "Practice finished", "complete_quest")
            grant(q)
        }
        return true
    }

    /** LocalRepository.grantRewards on the wire: xp and level, coins, star, stamp, squad, history, lastReward. */
    private fun grant(q: JSONObject) {
        val kid = kid(q.getString("kidId"))
        val kind = q.optString("kind", "tidy")
        val xpGain = q.optJSONObject("reward")?.optInt("xp") ?: if (kind == "study") 80 else if (kind == "habit") 20 else 75
        val coins = q.optJSONObject("reward")?.optInt("coins") ?: if (kind == "study") 35 else if (kind == "habit") 10 else 30
        var xp = kid.optInt("xp") + xpGain
        var level = kid.optInt("level", 1)
        val before = level
        while (xp >= (level - 1) * 50 + 100) { xp -= (level - 1) * 50 + 100; level++ }
        val streak = kid.optInt("streak").coerceAtLeast(1)
        kid.put("xp", xp).put("level", level).put("coins", kid.optInt("coins") + coins).put("streak", streak)

        val squad = array("squad")
        objects(q.optJSONArray("things") ?: JSONArray()).map { it.getString("character") }.distinct().forEach { c ->
            val e = objects(squad).find { it.getString("character") == c }
                ?: JSONObject().put("character", c).also { squad.put(it) }
            e.put("rescues", e.optInt("rescues") + 1).put("firstBy", e.optString("firstBy").ifBlank { kid.getString("id") })
        }

        val stampId = when {
            kind == "study" -> "s_homework"
            kind == "habit" -> "s_daily"
            q.optString("roomId") == "balcony" -> "s_garden"
            q.optString("roomId") == "kitchen" -> "s_kitchen"
            else -> "s_rescue"
        }
        val stamp = objects(array("stamps")).find { it.getString("id") == stampId }
            ?: JSONObject().put("id", stampId).put("date", SimpleDateFormat("d MMM", Locale.US).format(Date()))
                .put("earnedBy", kid.getString("id")).also { array("stamps").put(it) }
        val catalog = HouseholdSeed.stampCatalog.first { it.id == stampId }

        val stars = array("stars")
        val star = stars.length() < state.optInt("starsGoal", HouseholdSeed.STAR_GOAL)
        if (star) stars.put(JSONObject().put("id", "star${stars.length() + 1}").put("title", q.getString("title"))
            .put("earnedBy", kid.getString("id")))

        val hw = q.optJSONObject("homework")?.optJSONArray("items")?.let { objects(it) }.orEmpty()
        array("history").put(JSONObject().put("kidId", kid.getString("id")).put("kind", kind).put("title", q.getString("title"))
            .put("habitId", objects(array("habits")).map { it.getString("id") }.firstOrNull { q.getString("id").startsWith("h_${it}_") } ?: "")
            .put("day", day(0)).put("atMs", now()).put("coins", coins)
            .put("right", hw.count { it.optBoolean("correct") }).put("total", hw.size)
            .put("topic", q.optJSONObject("homework")?.optString("topic") ?: "")
            .put("skills", JSONArray(hw.filter { !it.optBoolean("correct") }.map { it.optString("skill") }.distinct())))
        state.put("today", day(0))

        q.put("lastReward", JSONObject().put("xp", xpGain).put("coins", coins).put("levelUp", level > before)
            .put("level", level).put("star", star).put("streak", streak)
            .put("stamp", JSONObject(stamp.toString()).put("name", catalog.name).put("asset", catalog.asset)))
    }

    /** Buys as LocalRepository does: refused for too few coins or an item already owned or placed. */
    private fun buy(kid: JSONObject, b: JSONObject): Boolean {
        val itemId = b.getString("itemId")
        val price = b.getInt("price")
        val owned = kid.optJSONArray("owned") ?: JSONArray().also { kid.put("owned", it) }
        val decor = array("decor")
        if (kid.optInt("coins") < price || itemId in strings(owned) || itemId in strings(decor)) return false
        kid.put("coins", kid.optInt("coins") - price)
        owned.put(itemId)
        // Avatar items are equipped as soon as they are bought.
        if (b.optString("kind") == "decor") decor.put(itemId)
        else kid.put("equipped", itemId).put("avatar", b.optString("avatar", kid.getString("id")))
        return true
    }

    /** A new quiz from the bank, never while one is still open. */
    private fun startQuiz(count: Int): Boolean {
        val open = state.optJSONObject("quiz")
        if (open != null && open.getJSONArray("answers").length() < open.getJSONArray("questions").length()) return false
        val bank = objects(array("quizBank"))
        state.put("quiz", JSONObject().put("id", "quiz_${now()}").put("title", "Family Quiz Night")
            .put("questions", JSONArray(bank.take(count))).put("answers", JSONArray()))
        return true
    }

    /** The first answer to a question stands, whichever kid gave it; a finished quiz pays lit * 5 to every kid. */
    private fun answerQuiz(questionId: String, kidId: String, choice: Int): Boolean {
        val quiz = state.optJSONObject("quiz") ?: return false
        val answers = quiz.getJSONArray("answers")
        val questions = objects(quiz.getJSONArray("questions"))
        if (answers.length() >= questions.size || objects(answers).any { it.getString("questionId") == questionId }) return false
        answers.put(JSONObject().put("questionId", questionId).put("kidId", kidId).put("choice", choice)
            .put("correct", questions.first { it.getString("id") == questionId }.getInt("answer") == choice))
        if (answers.length() >= questions.size) {
            val lit = objects(answers).count { it.getBoolean("correct") }
            objects(array("kids")).forEach { it.put("coins", it.optInt("coins") + lit * 5) }
        }
        return true
    }

    /** The household's text with TV time counted from the must-do quests and {base} filled in. */
    private fun snapshot(): String = synchronized(state) {
        val mustDo = objects(array("quests")).filter { it.optBoolean("mustDo") }
        val waiting = mustDo.filter { it.optString("stage") != "Done" }
        val t = tv()
        t.put("mustDo", mustDo.size).put("done", mustDo.size - waiting.size).put("allDone", waiting.isEmpty())
            .put("unlocked", (t.optBoolean("granted") || waiting.isEmpty() && !t.optBoolean("needsApproval")) &&
                t.optInt("minutesLeft", 45) > 0)
            .put("waitingOn", JSONArray(waiting.map { JSONObject().put("kidId", it.getString("kidId")).put("title", it.optString("title")) }))
        state.toString().replace("{base}", base)
    }

    private fun log(q: JSONObject, agent: String, message: String, tool: String? = null) {
        (q.optJSONArray("log") ?: JSONArray().also { q.put("log", it) })
            .put(JSONObject().put("agent", agent).put("message", message).put("atMs", now() - t0).put("tool", tool))
    }

    private fun tv() = state.optJSONObject("tvTime") ?: JSONObject().also { state.put("tvTime", it) }
    private fun array(name: String) = state.optJSONArray(name) ?: JSONArray().also { state.put(name, it) }
    private fun quest(id: String) = objects(array("quests")).first { it.getString("id") == id }
    private fun kid(id: String) = objects(array("kids")).first { it.getString("id") == id }
    private fun objects(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
    private fun strings(a: JSONArray) = (0 until a.length()).map { a.getString(it) }

    private companion object {
        const val CODE = "DEMO"

        /** Wall-clock time read through Date: Robolectric fakes System.currentTimeMillis() in the classes it loads. */
        fun now(): Long = Date().time

        /** The family's date [back] days ago, yyyy-MM-dd in India time as LocalRepository keeps it. */
        fun day(back: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("Asia/Kolkata") }.format(Date(now() - back * 86_400_000))
    }
}
