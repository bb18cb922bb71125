/*
 * Runs MainActivity against a HouseholdServer started per test, whose address AppDriver hands to
 * the app before launch, so the household comes from polls and every action is posted back. Tests
 * change the server's JSON with edit, act through the remote, then wait with until, which lets
 * both the app clock and real time pass because polls and posts happen on real threads. nextPoll
 * writes a fresh household name and waits for it on the TV, which proves a poll made after that
 * edit has landed. The final group builds its own CloudRepository to check the first-poll priming,
 * reward replay and failure rules directly.
 */
package app.rosetta.tv

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import androidx.lifecycle.Lifecycle
import app.rosetta.householdapi.HouseholdServer
import app.rosetta.tv.data.CloudRepository
import app.rosetta.tv.data.QuestReward
import app.rosetta.tv.data.QuestStage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech

/** The cloud path: MainActivity on CloudRepository, polling and posting to the household API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class CloudTest {
    /** A fresh household per test. */
    private val server = HouseholdServer()
    /**
     * The lambda runs inside the rule before the activity starts, so the server is listening and
     * its address becomes the app's API URL; JUnit builds a new instance, and so a new server, for
     * each test.
     */
    @get:Rule val app = AppDriver("home", apiUrl = { server.start() })

    /**
     * Stopping the server after each test frees it for the next test's fresh household.
     */
    @After fun stop() = server.stop()

    /**
     * The household the activity's repository holds right now, read fresh on each access.
     */
    private val tv get() = app.activity.repo.household.value

    /** Lets app time and real time pass (polls run on real threads) until [done] holds. */
    private fun until(what: String, done: () -> Boolean) {
        // The condition is checked before each wait, so one already true returns at once;
        // otherwise 400 rounds give up to 80 s of app time and 20 s of real sleep before failing
        // with the screen's texts.
        repeat(400) { if (done()) return; app.idle(200); Thread.sleep(50) }
        throw AssertionError("$what; screen: ${app.texts()}")
    }

    /**
     * Counts nextPoll calls so each marker name is new and cannot be matched by an earlier poll.
     */
    private var polls = 0

    /** Waits for a poll made after now: marks the household's name on the server and waits for the TV to show it. */
    private fun nextPoll() {
        // The second call, for example, writes "The Poll2 family".
        val name = "The Poll${++polls} family"
        server.edit { it.put("name", name) }
        until("poll $name") { tv.name == name }
    }

    /**
     * Returns the first object in the named array whose "id" equals id; first throws if none
     * matches, which fails the test.
     */
    private fun JSONObject.find(array: String, id: String): JSONObject =
        getJSONArray(array).let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.optString("id") == id } }

    /**
     * Counts log lines the app writes under the "RosettaCloud" tag that start with "poll failed",
     * as captured by Robolectric's log shadow.
     */
    private fun pollFailures() = ShadowLog.getLogsForTag("RosettaCloud").count { it.msg.startsWith("poll failed") }

    /**
     * No key is pressed: the edited coins and quest title must reach Home by polling alone.
     */
    @Test fun homeShowsTheHouseholdFromTheServer() {
        server.edit { it.find("kids", "arjun").put("coins", 777); it.find("quests", "q_kitchen").put("title", "Dishes duty") }
        until("server household on Home") { app.shows("Dishes duty") && app.shows("777") }
    }

    /**
     * The first nextPoll makes sure the screen shows the server's household before selecting; the
     * second proves the TV now reads the stage the server stored.
     */
    @Test fun openingAQuestChangesTheServerAndTheNextPollAgrees() {
        nextPoll()
        app.select("Kitchen crew")
        until("opened on the server") { server.household.find("quests", "q_kitchen").optString("stage") == "AwaitingBefore" }
        nextPoll()
        assertEquals(QuestStage.AwaitingBefore, tv.quest("q_kitchen").stage)
        assertTrue(app.texts().toString(), app.shows("Let's find the Lost Things"))
    }

    /**
     * The first select buys and wears the hat, leaving 60 coins on the server; the second takes it
     * off, which removes "equipped" and restores the plain avatar while the hat stays owned.
     */
    @Test fun buyingAndEquippingChangeTheServerAndTheNextPollAgrees() {
        nextPoll()
        app.select("Treasure")
        app.select("Explorer hat")
        val arjun = { server.household.find("kids", "arjun") }
        until("bought on the server") { arjun().optInt("coins") == 60 && arjun().optString("equipped") == "hat" }
        app.select("Explorer hat")
        until("taken off on the server") { !arjun().has("equipped") && arjun().optString("avatar") == "arjun" }
        nextPoll()
        tv.kid("arjun").let { assertEquals(60, it.coins); assertEquals(setOf("hat"), it.owned); assertEquals(null, it.equipped) }
        assertTrue(app.shows("60 coins"))
    }

    /**
     * The pause lets the question screen settle so OK lands on the first choice, which the server
     * records as choice 0 for z1.
     */
    @Test fun quizAnswersReachTheServerAndTheNextPollAgrees() {
        nextPoll()
        app.select("Quiz Night")
        until("quiz from the server") { app.shows("What is 5 - 2?") }
        app.idle(1000)
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        until("answer on the server") { server.household.getJSONObject("quiz").getJSONArray("answers").length() == 1 }
        nextPoll()
        assertEquals(listOf("z1" to 0), tv.quiz!!.answers.map { it.questionId to it.choice })
    }

    /**
     * Each round waits for page n and then for the server to hold n answers, so answers are never
     * sent faster than they are stored; the server then finishes the quest with two of three
     * correct.
     */
    @Test fun practiceAnswersReachTheServerWhichFinishesTheQuestAndTheRewardOpens() {
        nextPoll()
        app.select("Practice 0 of 3")
        for (n in 1..3) {
            until("practice $n shown") { app.shows("PRACTICE $n OF 3") }
            app.idle(500)
            app.press(KeyEvent.KEYCODE_DPAD_CENTER)
            until("answer $n on the server") { server.household.find("quests", "q_arjun_homework").getJSONObject("answers").length() == n }
        }
        until("Done from the server") { tv.quest("q_arjun_homework").stage == QuestStage.Done && app.shows("Claim rewards") }
        assertEquals(2, tv.quest("q_arjun_homework").answers.values.count { it.correct })
        app.idle(1000)
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        until("reward screen") { app.shows("TASK COMPLETE") && app.shows("Well done, Arjun!") }
        // The pause lets the reward screen finish before OK closes it; closing takes the quest off
        // the server's list, leaving 7.
        app.idle(6_000)
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        until("closed on the server") { server.household.getJSONArray("quests").length() == 7 }
        until("star carved") { app.shows("Arjun earned a star for “Fractions homework”.") }
    }

    /**
     * Marking the three must-dos Done on the server unlocks the request button; the grant is also
     * made on the server, and the TV shows 45 minutes.
     */
    @Test fun askingForAndUsingTvTimeChangeTheServerAndTheNextPollAgrees() {
        server.edit { h -> listOf("q_arjun_homework", "h_teeth_arjun", "h_teeth_meera").forEach { h.find("quests", it).put("stage", "Done") } }
        until("all must-dos done") { app.shows("Ask Mom & Dad for TV") }
        app.select("Ask Mom & Dad for TV")
        until("asked on the server") { server.household.getJSONObject("tvTime").optBoolean("requested") }
        until("TV agrees") { app.shows("Asked Mom & Dad") }
        server.edit { it.getJSONObject("tvTime").put("granted", true) }
        until("unlocked") { app.shows("45 min earned!") }
        // A launcher activity is registered for this package so selecting its tile has an app to
        // start.
        val netflix = ComponentName("com.netflix.ninja", "com.netflix.ninja.Main")
        shadowOf(app.activity.packageManager).apply {
            addActivityIfNotPresent(netflix)
            addIntentFilterForActivity(netflix, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        app.select("Netflix")
        // Stopping and resuming the scenario is how the test returns from the launched app; the
        // server is then expected to hold one minute fewer, 44.
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        until("used on the server") { server.household.getJSONObject("tvTime").optInt("minutesLeft") == 44 }
        until("TV agrees") { app.shows("44 min earned!") }
    }

    /**
     * A message added to the server's feed shows as a banner and is spoken.
     */
    @Test fun aNewFamilyMessageIsShownAndSpoken() {
        nextPoll()
        server.edit { it.getJSONArray("feed").put(JSONObject("""{"kind":"message","id":"m2","title":"Dad","body":"Dinner at eight!"}""")) }
        until("banner") { app.shows("MESSAGE FROM DAD") && app.shows("Dinner at eight!") }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test calls the speech engine's init listener with SUCCESS itself, so the app treats
        // the engine as ready before the spoken text is checked.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        app.idle()
        assertEquals("Message from Dad. Dinner at eight!", tts.lastSpokenText)
    }

    @Test fun aNewEmoteShows() {
        nextPoll()
        server.edit { it.getJSONArray("emotes").put(JSONObject().put("id", "e1").put("kidId", "meera").put("emoji", "🦄")) }
        until("emote") { app.shows("🦄") }
    }

    /**
     * The before photo must sit in the cache's photos folder with the asset's exact bytes; writing
     * "kept" over it and then seeing it unchanged after a later poll shows an existing file is not
     * fetched again.
     */
    @Test fun photosAndVoiceClipsAreDownloadedOnceAndCached() {
        nextPoll()
        val photo = File(tv.quest("q_meera_room").beforePhoto!!)
        assertEquals(File(app.activity.cacheDir, "photos").canonicalPath, photo.parentFile!!.canonicalPath)
        assertTrue(photo.readBytes().contentEquals(File("src/main/assets/rosetta/reference/room_before.webp").readBytes()))
        photo.writeText("kept")
        server.edit { it.getJSONArray("feed").put(JSONObject("""{"kind":"message","id":"m2","title":"Mom","body":"Listen!","data":{"audioUrl":"{base}/files/rosetta/ui/coin.webp"}}""")) }
        until("message with its clip") { tv.messages.any { it.audio != null } }
        // The voice clip is stored under the cache's voice folder, named after the last part of
        // its URL.
        val clip = File(tv.messages.last().audio!!)
        assertEquals(File(app.activity.cacheDir, "voice/coin.webp").canonicalPath, clip.canonicalPath)
        assertTrue(clip.readBytes().contentEquals(File("src/main/assets/rosetta/ui/coin.webp").readBytes()))
        nextPoll()
        assertEquals("kept", photo.readText())
        assertEquals(photo.path, tv.quest("q_meera_room").beforePhoto)
    }

    /**
     * A before photo that cannot be fetched leaves beforePhoto null, and the poll still counts as
     * a success: no failure is logged.
     */
    @Test fun aPhotoThatCantBeFetchedLeavesThePollWhole() {
        server.edit { it.find("quests", "q_meera_room").put("beforeUrl", "{base}/files/rosetta/reference/gone.webp").put("openedAtMs", 2) }
        nextPoll()
        assertEquals(null, tv.quest("q_meera_room").beforePhoto)
        assertEquals(0, pollFailures())
    }

    /**
     * With the server down, failed polls keep the last household, name and quests included;
     * restarting the server and one more marked poll show the app picks up again.
     */
    @Test fun aFailedPollKeepsTheHouseholdAndItRecovers() {
        nextPoll()
        server.stop()
        until("a poll fails") { pollFailures() > 0 }
        assertEquals("The Poll1 family", tv.name)
        assertTrue(app.shows("Fractions homework"))
        server.start()
        nextPoll()
    }

    // ---- the rules the path rests on ----

    @Test fun firstPollPrimesWithoutReplayingAndLaterPollsPlayWhatIsNew() {
        server.stop()                                       // no poll succeeds until the rewards are watched
        // A separate repository on its own scope, so the test sees its flows without the
        // activity's screens in between.
        val scope = CoroutineScope(SupervisorJob())
        val repo = CloudRepository(app.activity, RosettaConfig.apiUrl, scope, "DEMO")
        val rewards = mutableListOf<QuestReward>()
        // The Unconfined collector starts at once inside launch, so it is already collecting
        // before any poll can emit a reward.
        scope.launch(Dispatchers.Unconfined) { repo.rewards.collect { rewards += it } }
        // Both edits are made while the server is down, so the first successful poll sees them
        // together.
        server.edit { h ->
            h.getJSONArray("emotes").put(JSONObject().put("id", "e0").put("kidId", "arjun").put("emoji", "🐙"))
            h.put("name", "The Primed family")
        }
        server.start()
        until("first poll") { repo.household.value.name == "The Primed family" }
        // The seed's message, this emote and the balcony quest's reward were there before: none plays.
        repo.household.value.let { assertTrue(rewards.isEmpty() && it.messages.isEmpty() && it.emotes.isEmpty()) }
        server.edit { h ->
            h.getJSONArray("feed").put(JSONObject("""{"kind":"message","id":"m2","title":"Dad","body":"Hi"}"""))
            h.getJSONArray("emotes").put(JSONObject().put("id", "e1").put("kidId", "meera").put("emoji", "🦄"))
            h.find("quests", "q_meera_room").put("stage", "Done").put("lastReward", JSONObject().put("xp", 75).put("coins", 30))
            h.put("name", "The Later family")
        }
        until("later poll") { repo.household.value.name == "The Later family" }
        // One more poll after the later one checks that the reward is not played a second time.
        server.edit { it.put("name", "The Last family") }
        until("one more poll") { repo.household.value.name == "The Last family" }
        assertEquals(listOf("q_meera_room"), rewards.map { it.questId })
        repo.household.value.let { h -> assertEquals(listOf("m2" to "🦄"), listOf(h.messages.single().id to h.emotes.single().emoji)) }
        // Reopened, as a recurring quest is, and done again: its reward plays again.
        server.edit { h -> h.find("quests", "q_meera_room").put("stage", "Ready"); h.put("name", "The Reopened family") }
        // Waiting for this marker makes sure a poll saw the Ready stage; without it both edits
        // could land in one poll, no change back to Done would be seen, and no second reward would
        // play.
        until("reopened") { repo.household.value.name == "The Reopened family" }
        server.edit { h -> h.find("quests", "q_meera_room").put("stage", "Done"); h.put("name", "The Again family") }
        until("done again") { repo.household.value.name == "The Again family" }
        assertEquals(listOf("q_meera_room", "q_meera_room"), rewards.map { it.questId })
        // Cancelling the scope ends this repository's polling and the collector.
        scope.cancel()
    }

    /**
     * A quest missing its title fails the whole poll, so the new name in the same edit is not
     * taken either; once the title is back, that name arrives.
     */
    @Test fun aMissingRequiredKeyFailsThePollAndKeepsState() {
        nextPoll()
        server.edit { it.put("name", "The Broken family"); it.find("quests", "q_kitchen").remove("title") }
        until("a poll fails") { pollFailures() > 0 }
        assertEquals("The Poll1 family", tv.name)
        assertEquals("Kitchen crew: clear the table", tv.quest("q_kitchen").title)
        server.edit { it.find("quests", "q_kitchen").put("title", "Kitchen crew") }
        until("recovered") { tv.name == "The Broken family" }
    }
}
