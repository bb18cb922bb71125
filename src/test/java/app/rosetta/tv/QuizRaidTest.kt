/*
 * Plays Quiz Night and the Mess Boss raid through MainActivity: on the TV with the D-pad and MENU,
 * or handed to the arena app when one is installed. An arena run is checked through the "raid"
 * JSON extra on the launch intent, and a result Intent is then fed back with receiveResult, after
 * which the household's quiz and raid state is read. Idling between steps lets reveals and
 * animations finish before anything is asserted.
 */
package app.rosetta.tv

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.KeyEvent
import app.rosetta.tv.data.QuizAnswer
import app.rosetta.tv.ui.raid.ArenaLauncher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Quiz night, the boss raid and the arena, run from MainActivity on LocalRepository. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class QuizRaidTest {
    @get:Rule val app = AppDriver("home")
    /**
     * A getter, so each read sees the household as it is now.
     */
    private val household get() = app.activity.repo.household.value

    /** Home after a first remote key, so the D-pad drives focus. */
    private fun home() { app.idle(1_000); app.press(KeyEvent.KEYCODE_DPAD_DOWN) }

    private fun assertShows(vararg texts: String) = texts.forEach { assertTrue("$it in ${app.texts()}", app.shows(it)) }

    /** The arena, another program, installed: a launchable activity in its package. */
    private fun installArena() {
        // A component in the arena's package with a launcher filter lets a lookup for a launchable
        // activity find it.
        val main = ComponentName(ArenaLauncher.PACKAGE, "${ArenaLauncher.PACKAGE}.Main")
        shadowOf(app.activity.packageManager).apply {
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /** The payload of the arena launch MainActivity just made. */
    private fun launched(): Pair<Intent, JSONObject> {
        // Takes the recorded launch for result; it fails unless the launch is aimed at the arena
        // package, and the "raid" string extra is parsed as JSON.
        val started = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(ArenaLauncher.PACKAGE, started.intent.component!!.packageName)
        return started.intent to JSONObject(started.intent.getStringExtra("raid")!!)
    }

    /** The arena finishes the session started with [intent], handing back [payload]. */
    private fun arenaReturns(intent: Intent, payload: String) {
        // The result comes back under RESULT_OK with the payload in a "raid" extra, and the idle
        // lets the activity apply it.
        shadowOf(app.activity).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("raid", payload))
        app.idle()
    }

    @Test fun quizNightIsPlayedWithTheDpadAndPaysEveryKid() {
        home()
        app.select("Quiz Night")
        app.idle(1_000)
        assertShows("Family Quiz Night", "QUESTION 1 OF 9", "What is 5 - 2?")
        val id = household.quiz!!.id
        // Meera's question: the fourth card is right; a second OK during the reveal changes nothing.
        app.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        app.press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        assertShows("Yes! Subtraction")
        // A single answer with choice 3, the fourth card, shows that the second OK during the
        // reveal added nothing.
        assertEquals(listOf(QuizAnswer("z1", "meera", 3, true)), household.quiz!!.answers)
        // Back home and Quiz Night again: the open quiz goes on.
        app.press(KeyEvent.KEYCODE_BACK)
        // The home tile shows the open quiz's progress.
        assertShows("on now · 1/9")
        app.select("Quiz Night")
        app.idle(1_000)
        // The same id shows the quiz was resumed, not restarted.
        assertEquals(id, household.quiz!!.id)
        assertShows("QUESTION 2 OF 9", "Simplify 4/8.")
        // Arjun's question, answered wrong with the first card; then the rest the same way.
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertShows("Nearly. Simplifying")
        assertEquals(QuizAnswer("z2", "arjun", 0, false), household.quiz!!.answers[1])
        // Questions 3 to 9, each taken after 2.5 s with OK on the first card.
        repeat(7) { app.idle(2_500); app.press(KeyEvent.KEYCODE_DPAD_CENTER) }
        app.idle(3_000)
        assertShows("SEALED BY THE STONES", "1 of Your Stones Opened")
        // One right answer in nine still pays each kid 5 coins.
        assertEquals(listOf(5, 5), household.kids.map { it.coins })
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertShows("QUEST BOARD", "1 of 9 right")
    }

    @Test fun firstAnswerStandsAndTheQuizPaysOnce() {
        app.idle()
        val repo = app.activity.repo
        repo.startQuiz()
        val quiz = household.quiz!!
        repo.answerQuiz("z1", "meera", 0)
        // Arjun's answer to Meera's question is not recorded.
        repo.answerQuiz("z1", "arjun", 3)
        // A second start while the quiz is open keeps the same quiz.
        repo.startQuiz()
        assertEquals(quiz.id, household.quiz!!.id)
        assertEquals(listOf(QuizAnswer("z1", "meera", 0, false)), household.quiz!!.answers)
        // The other eight are answered correctly and finish the quiz.
        quiz.questions.drop(1).forEach { repo.answerQuiz(it.id, it.forKid, it.answer) }
        assertEquals(listOf(40, 40), household.kids.map { it.coins })
        // Answering z1 again after the quiz ends changes neither the lit count nor the coins.
        repo.answerQuiz("z1", "meera", 3)
        assertEquals(8, household.quiz!!.lit)
        assertEquals(listOf(40, 40), household.kids.map { it.coins })
    }

    @Test fun quizNightInTheArenaTakesItsAnswersOnce() {
        installArena()
        home()
        app.select("Quiz Night")
        val (first, quiz) = launched()
        assertEquals("quiz", quiz.getString("mode"))
        assertEquals(9, quiz.getJSONArray("questions").length())
        // The TV stays on the board while the arena runs the quiz.
        assertShows("QUEST BOARD")
        val answers = """{"mode":"quiz","answers":[{"questionId":"z1","kidId":"meera","choice":3,"correct":true},
            {"questionId":"z2","kidId":"arjun","choice":0}]}"""
        arenaReturns(first, answers)
        assertEquals(listOf("z1", "z2"), household.quiz!!.answers.map { it.questionId })
        // The next round repeats z1 with another choice and adds z3: only z3 is taken.
        app.select("Quiz Night")
        val (second, again) = launched()
        assertEquals(2, again.getJSONArray("answers").length())
        // z1 now comes back with choice 1 and z2 is renamed z3; the stored z1 keeps choice 3.
        arenaReturns(second, answers.replace("\"choice\":3", "\"choice\":1").replace("z2", "z3"))
        assertEquals(listOf("z1" to 3, "z2" to 0, "z3" to 0), household.quiz!!.answers.map { it.questionId to it.choice })
        // Neither a malformed result nor a raid round touches the quiz.
        for (bad in listOf("{not json", """{"mode":"raid","hits":[{"kidId":"meera","damage":90}]}""")) {
            app.select("Quiz Night")
            arenaReturns(launched().first, bad)
            assertEquals(3, household.quiz!!.answers.size)
            assertNull(household.raid)
        }
    }

    @Test fun theMessBossFallsToDevHitsAndPaysTheTeam() {
        home()
        app.select("Boss")
        app.idle(1_000)
        assertShows("MESS BOSS · PLAYROOM", "The Sock Kraken", "1,200 / 1,200 HP")
        // MENU: four quick hits, each with the combo's bonus; the fourth is a double crit.
        repeat(4) { app.press(KeyEvent.KEYCODE_MENU) }
        // 60 + 84 + 112 + 184 = 440, which takes 1,200 HP down to the 760 asserted next.
        assertEquals(listOf(60, 84, 112, 184), household.raid!!.hits.map { it.damage })
        assertShows("760 / 1,200 HP", "CRIT! -184", "x4", "+30% dmg")
        app.idle(2_000)                                            // each number leaves once it has risen
        assertFalse(listOf("-60", "-84", "-112", "-184").any { app.shows(it) })
        // Keeps hitting until the household marks the raid defeated.
        while (!household.raid!!.defeated) app.press(KeyEvent.KEYCODE_MENU)
        app.idle(1_500)
        assertShows("BOSS DEFEATED", "COINS EACH")
        assertEquals(listOf(200, 200), household.kids.map { it.coins })
        // More keys after the defeat leave the coins at 200 each, so the team is paid once.
        app.press(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf(200, 200), household.kids.map { it.coins })
        assertShows("QUEST BOARD", "0 HP")
    }

    @Test fun theRaidInTheArenaTakesOnlyALongerHitList() {
        installArena()
        home()
        app.select("Boss")
        val (first, raid) = launched()
        assertEquals("raid", raid.getString("mode"))
        assertEquals("The Sock Kraken", raid.getString("bossName"))
        assertEquals(1200, raid.getInt("maxHp"))
        // The first launch carries no hits.
        assertEquals(0, raid.getJSONArray("hits").length())
        val hit = """{"kidId":"arjun","thing":"dino","damage":100}"""
        // Two hits of 100 leave 1,200 − 200 = 1,000 HP.
        arenaReturns(first, """{"mode":"raid","hits":[$hit,$hit]}""")
        assertEquals(listOf(100, 100), household.raid!!.hits.map { it.damage })
        assertShows("QUEST BOARD", "1000 HP")
        app.select("Boss")
        val (second, again) = launched()
        // The second launch carries back the two hits already held.
        assertEquals(2, again.getJSONArray("hits").length())
        // A list of one, shorter than the two already held, is ignored.
        arenaReturns(second, """{"mode":"raid","hits":[$hit]}""")
        assertEquals(2, household.raid!!.hits.size)
    }
}
