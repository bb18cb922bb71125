package app.rosetta.tv.ui.raid

import android.content.ComponentName
import android.content.Context
import android.content.Intent

import app.rosetta.tv.RosettaConfig
import app.rosetta.tv.data.Hit
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.QuizAnswer

import org.json.JSONArray
import org.json.JSONObject

/**
 * Opens the Arena game and hands it a household's raid or quiz context as a JSON string in the
 * "raid" Intent extra. The raid payload:
 *   { "mode":"raid", "bossId", "bossName", "tagline", "room", "maxHp",
 *     "apiUrl", "code",
 *     "kids":   [{ "id", "name", "avatar" }],
 *     "hits": [{ "kidId", "thing", "damage", "crit" }] }
 */
object ArenaLauncher {
    const val PACKAGE = "app.rosetta.arena"
    /**
     * Fallback target, used only when neither launch Intent resolves on this device.
     */
    private const val ACTIVITY = "com.unity3d.player.UnityPlayerGameActivity"

    /** True when Arena has a launch Intent on this device (leanback or regular). */
    fun isInstalled(context: Context): Boolean = launchIntent(context) != null

    /** Arena's leanback launch Intent, else its regular launch Intent, or null. */
    private fun launchIntent(context: Context): Intent? =
        context.packageManager.getLeanbackLaunchIntentForPackage(PACKAGE)
            ?: context.packageManager.getLaunchIntentForPackage(PACKAGE)

    /**
     * Launch Intent for the raid, or null when the household has no raid.
     *
     * Uses the component of Arena's launch Intent, falling back to Arena's Unity activity when
     * none resolves.
     */
    fun intent(context: Context, h: Household): Intent? {
        // Without a raid there is nothing to send, so no Intent is built.
        val raid = h.raid ?: return null
        // Only the component comes from the launch Intent; its action, categories and flags are
        // not carried over.
        return Intent()
            .setComponent(
                launchIntent(context)?.component ?: ComponentName(PACKAGE, ACTIVITY),
            )
            .putExtra(
                "raid",
                JSONObject()
                    .put("mode", "raid")
                    .put("bossId", raid.boss.id)
                    .put("bossName", raid.boss.name)
                    .put("tagline", raid.boss.tagline)
                    .put("room", raid.boss.roomName)
                    .put("maxHp", raid.boss.maxHp)
                    .put("apiUrl", RosettaConfig.apiUrl)
                    .put("code", h.pairingCode)
                    .put(
                        "kids",
                        JSONArray(h.kids.map { JSONObject().put("id", it.id).put("name", it.name).put("avatar", "avatar_" + it.avatar) }),
                    )
                    .put(
                        "hits",
                        JSONArray(raid.hits.map { hit ->
                            JSONObject()
                                .put("kidId", hit.kidId)
                                .put("thing", hit.thing)
                                .put("damage", hit.damage)
                                .put("crit", hit.crit)
                        }),
                    )
                    .toString(),
            )
    }

    /**
     * Launch Intent for a quest trivia round, or null when the household has no quiz. Same "raid"
     * extra with a "quiz" mode payload carrying the kids, questions and answers so far.
     *
     * Resolves the component the same way as [intent].
     */
    fun quizIntent(context: Context, h: Household): Intent? {
        // Without a quiz no Intent is built, and the caller gets null.
        val quiz = h.quiz ?: return null
        // Same resolution as intent(): the launch component if any, else the fixed Unity activity.
        val target = launchIntent(context)?.component ?: ComponentName(PACKAGE, ACTIVITY)
        return Intent()
            .setComponent(target)
            .putExtra(
                "raid",
                JSONObject()
                    .put("mode", "quiz")
                    .put("code", h.pairingCode)
                    .put(
                        "kids",
                        JSONArray(h.kids.map { JSONObject().put("id", it.id).put("name", it.name).put("avatar", "avatar_" + it.avatar) }),
                    )
                    .put(
                        "questions",
                        JSONArray(quiz.questions.map { q ->
                            JSONObject()
                                .put("id", q.id)
                                .put("prompt", q.prompt)
                                .put("choices", JSONArray(q.choices))
                                .put("answer", q.answer)
                                .put("why", q.why)
                                .put("skill", q.skill)
                                .put("forKid", q.forKid)
                        }),
                    )
                    .put(
                        "answers",
                        JSONArray(quiz.answers.map { a ->
                            JSONObject()
                                .put("questionId", a.questionId)
                                .put("kidId", a.kidId)
                                .put("choice", a.choice)
                                .put("correct", a.correct)
                        }),
                    )
                    .toString(),
            )
    }

    /**
     * Reads a finished quiz round's answers from Arena's result Intent. Null (not empty) when there
     * is no result, the payload doesn't parse, isn't in "quiz" mode, or has no answers array.
     */
    fun quizAnswers(result: Intent?): List<QuizAnswer>? {
        // Covers both a null result and a result without the extra.
        val raw = result?.getStringExtra("raid") ?: return null
        // Malformed JSON gives null instead of an exception.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // A missing mode fails this check too, so only results marked as quiz are read.
        if (json.optString("mode") != "quiz") return null
        val arr = json.optJSONArray("answers") ?: return null
        // Each answer needs questionId, kidId and an integer choice; correct defaults to false.
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            QuizAnswer(
                questionId = o.getString("questionId"),
                kidId = o.getString("kidId"),
                choice = o.getInt("choice"),
                correct = o.optBoolean("correct"),
            )
        }
    }

    /**
     * Reads the hits from Arena's result Intent, in array order. Null (not empty) when there is no
     * result or the payload has no parseable "hits" array.
     */
    fun hits(result: Intent?): List<Hit>? {
        // A null result, or one without the extra, gives null.
        val raw = result?.getStringExtra("raid") ?: return null
        // A payload that doesn't parse, or has no "hits" array, gives null rather than throwing.
        val arr = runCatching { JSONObject(raw).getJSONArray("hits") }.getOrNull() ?: return null
        // One clock read serves all hits. With three hits the times are now−3000, now−2000 and
        // now−1000 ms, so array order is kept and all fall before now.
        val now = System.currentTimeMillis()
        // Each entry needs kidId and damage; thing defaults to "sock" and crit to false.
        return (0 until arr.length()).map { i ->
            val h = arr.getJSONObject(i)
            Hit(
                kidId = h.getString("kidId"),
                thing = h.optString("thing", "sock"),
                damage = h.getInt("damage"),
                crit = h.optBoolean("crit"),
                // Synthetic times one second apart, so later entries stay later.
                atMs = now + (i - arr.length()) * 1000L,
            )
        }
    }
}
