/*
 * Drives the TV app on a LocalRepository household the way a remote would, and checks each quest
 * job end to end: the tidy room, the study sheet with its practice round, a habit that arrives by
 * cloud merge, the reward and its Family Goal star, Movie Night and the keeper's spoken line. The
 * helpers turn visible text into D-pad focus plus OK, send raw key pairs, and supply the phone's
 * photos with MENU or with devPhoneUpload. Each check reads repo.household.value after app.idle
 * has advanced time, so every assertion depends on idling long enough for the simulated agents to
 * act first.
 */
package app.rosetta.tv

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import app.rosetta.tv.data.LocalRepository
import app.rosetta.tv.data.Quest
import app.rosetta.tv.data.QuestKind
import app.rosetta.tv.data.QuestStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** The quest jobs run from MainActivity on LocalRepository: remote keys, D-pad focus, MENU for the phone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class QuestJobsTest {
    /**
     * The rule starts MainActivity on the "home" debug start, and every helper below goes through
     * it.
     */
    @get:Rule val app = AppDriver("home")
    /**
     * A getter, so it is read afresh on each use. The cast throws if the activity runs on another
     * repository, which the tests need because openQuest, devPhoneUpload and applyRemote are
     * called on it.
     */
    private val repo get() = app.activity.repo as LocalRepository
    /**
     * Re-read on each access, so a value kept in a local is a snapshot that later steps do not
     * update.
     */
    private val household get() = repo.household.value

    /** D-pad focus onto the first focusable control (a board card, a button) showing all [texts], then OK. */
    private fun choose(vararg texts: String) {
        // The fold starts from nodes that can take focus and adds one substring matcher per text.
        // For example, choose("Tidy your room", "Arjun") matches only a node showing both, and
        // onFirst then takes the first such node in tree order, failing when there is none.
        app.compose.onAllNodes(texts.fold(SemanticsMatcher.keyIsDefined(SemanticsActions.RequestFocus)) { m, t -> m and hasText(t, substring = true) })
            .onFirst().performSemanticsAction(SemanticsActions.RequestFocus)
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /** A quick key press, while the answered question is still up. */
    private fun tap(code: Int) {
        // Dispatches the down and up events straight to the activity, then lets only 100 ms pass.
        app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        app.idle(100)
    }

    /**
     * On a failure the message lists every visible text, so a missing line can be compared with
     * what is actually on screen.
     */
    private fun assertShows(vararg texts: String) = texts.forEach { assertTrue("$it in ${app.texts()}", app.shows(it)) }

    /** The phone's photo (dev: MENU), then the simulated agents' time. */
    private fun menu() { app.press(KeyEvent.KEYCODE_MENU); app.idle(4_000) }

    /** A tidy quest finished by the phone before the kid opens it on the TV. */
    private fun finishOnThePhone(id: String) {
        // The quest is opened first, so the uploads that follow are taken as photos for an open
        // quest.
        repo.openQuest(id)
        // Three photos, each given 4 s, take the tidy job from found to almost to complete, as the
        // board-to-claim test shows step by step.
        repeat(3) { repo.devPhoneUpload(id); app.idle(4_000) }
    }

    /**
     * Native graphics mode is needed so that app.pixels has rendered colours to count.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun tidyQuestRunsFromTheBoardToAllHomeAndItsClaim() {
        app.idle(1_000)
        choose("Tidy your room")                                   // Arjun's, the first on the board
        assertShows("ARJUN'S ROOM", "WAITING FOR PHOTO", "CODE", "R4KX", "Snap your room, Arjun")
        assertEquals(1, app.compose.onAllNodesWithContentDescription("Join QR code").fetchSemanticsNodes().size)
        // The first MENU shows the looking state at once, before any time has passed.
        app.press(KeyEvent.KEYCODE_MENU)
        assertShows("✦ LOOKING", "Got Arjun's room photo")
        app.idle(4_000)
        assertShows("TIDY TIME", "Found 5 things out of place", "0/5", "5 Lost Things spotted! Bring them home, Arjun")
        // The five things the screen reports are also the five held on the quest.
        assertEquals(5, household.quest("q_arjun_room").things.size)
        menu()
        assertShows("ALMOST", "4 of 5 back home. Almost!", "4/5", "Only the jacket left")
        // Counts screen pixels of the resolved-outline colour, so the test passes only if the
        // returned things are still drawn.
        assertTrue("things back home keep their boxes, outlined as resolved", app.pixels(0xFF9BE37A) > 0)
        menu()
        assertShows("COMPLETE", "All 5 back home", "5/5", "ALL HOME. Absolute legend")
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)                    // the claim button has the focus
        app.idle(1_000)
        assertShows("Well done, Arjun!", "TASK COMPLETE")
    }

    @Test fun studyQuestMarksTheSheetThenPracticeOnTheDpadEndsDone() {
        app.idle(1_000)
        choose("Fractions homework")
        assertShows("WAITING FOR PHOTO", "Snap your homework, Arjun")
        menu()
        assertShows("FRACTIONS PRACTICE · 4 OF 6 RIGHT", "3. 3/8 + 2/8 =  5/16", "You added the bottom numbers too",
            "PRACTICE 1 OF 5")
        // Captured before any answer, so the loop below can walk the questions in order.
        val practice = household.quest("q_arjun_homework").practice
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)                    // the first choice has the focus
        tap(KeyEvent.KEYCODE_DPAD_RIGHT); tap(KeyEvent.KEYCODE_DPAD_CENTER)    // a second answer to the same question
        // Choice 0, the first answer given, is kept even though the second tap chose differently.
        assertEquals(0, household.quest("q_arjun_homework").answers.getValue(practice[0].id).choice)
        // Starts at 1 because the first question is already answered; each round waits 2 s for the
        // next question, then OK picks the focused first choice.
        for (i in 1 until practice.size) {
            app.idle(2_000)
            assertShows("PRACTICE ${i + 1} OF 5")
            app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        }
        app.idle(2_000)
        val quest = household.quest("q_arjun_homework")
        assertEquals(QuestStage.Done, quest.stage)
        // One answer per question shows that the repeated answer to the first question added no
        // entry.
        assertEquals(practice.size, quest.answers.size)
        assertShows("COMPLETE", "Practice: ${quest.practiceRight} of 5 right")
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        app.idle(1_000)
        assertShows("Well done, Arjun!")
    }

    /** LocalRepository's household holds no habit quest; one arrives as the cloud merge brings it. */
    @Test fun habitQuestShowsItsStageAndClaimsOnlyOnceDone() {
        // This quest has mustDo set and is of the Habit kind.
        val habit = Quest("h_teeth_arjun", "arjun", "arjun_room", "Brush your teeth", "", kind = QuestKind.Habit, icon = "🪥", mustDo = true)
        // Merged the same way a quest from the cloud would be, so the board shows it without any
        // photo flow.
        repo.applyRemoteQuest(habit)
        app.idle(1_000)
        choose("Brush your teeth")
        assertShows("ARJUN · DAILY TASK", "Waiting for Arjun", "Snap a photo of it on your phone.", "CODE  R4KX")
        assertEquals(1, app.compose.onAllNodesWithContentDescription("Join QR code").fetchSemanticsNodes().size)
        // No claim is offered while the habit is still waiting.
        assertFalse(app.shows("Claim rewards"))
        // OK at this point leaves the quest waiting.
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertShows("Waiting for Arjun")
        // Only the stage changes, to Done, and the claim appears after the merge.
        repo.applyRemoteQuest(household.quest(habit.id).copy(stage = QuestStage.Done))
        app.idle(1_000)
        assertShows("Done!", "Claim rewards")
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        app.idle(1_000)
        assertShows("Well done, Arjun!")
    }

    @Test fun rewardClosesTheQuestCarvesTheKidsStarAndCreditsTheMovieAfter25s() {
        // Sets Arjun's xp to 90 and the sock's rescues to 2, the state behind the LEVEL UP · 2 and
        // SQUAD UPGRADE lines asserted after the claim.
        repo.applyRemote { h ->
            h.copy(kids = h.kids.map { if (it.id == "arjun") it.copy(xp = 90) else it },
                codex = h.codex.map { if (it.character == "sock") it.copy(rescues = 2) else it })
        }
        finishOnThePhone("q_arjun_room")
        app.idle(1_000)
        choose("Tidy your room", "Arjun")
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)                    // claim
        // Gives the reward screen 6 s to play out before its lines are checked.
        app.idle(6_000)
        assertShows("+75", "EXPERIENCE", "+30", "COINS", "LEVEL UP · 2", "ROOM RESCUER", "SQUAD UPGRADE", "The Lonely Sock")
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)                    // "Add your star to the Family Goal"
        app.idle(3_000)
        // Adding the star removes the quest from the household.
        assertFalse(household.quests.any { it.id == "q_arjun_room" })
        // The first star of the goal now records who earned it.
        assertEquals("arjun", household.glyphs.first().earnedBy)
        assertShows("1 of 9 stars", "Arjun earned a star for “Tidy your room”.")
        // Ten seconds on the star screen plus twenty after BACK add up to 30 s, yet no memory is
        // credited, because the star screen was left before its 25 s.
        app.idle(10_000)
        app.press(KeyEvent.KEYCODE_BACK)                           // left before 25 s
        app.idle(20_000)
        assertEquals(0, household.memories)

        finishOnThePhone("q_meera_room")
        // Arjun's tidy quest is gone by now, so the first "Tidy your room" on the board is
        // Meera's.
        choose("Tidy your room")
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        app.idle(6_000)
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertShows("Meera earned a star")
        // Staying the full 25 s credits one memory.
        app.idle(25_000)
        assertEquals(1, household.memories)
        // Ten more seconds leave the count at 1, so the credit is given only once.
        app.idle(10_000)
        assertEquals(1, household.memories)
    }

    @Test fun movieNightOpensOnceEveryStarIsEarnedAndPicksAFilm() {
        // Indexes 0 to 4 go to Arjun and the rest to Meera. With nine stars that makes the "Arjun
        // 5 and Meera 4" asserted below.
        repo.applyRemote { h -> h.copy(glyphs = h.glyphs.mapIndexed { i, g -> g.copy(earnedBy = if (i < 5) "arjun" else "meera") }) }
        app.idle(1_000)
        choose("Family Goal")
        app.idle(1_500)
        assertShows("9 of 9 stars", "Movie Night is unlocked")
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        app.idle(1_000)
        assertShows("THE FAMILY GOAL IS DONE", "9 stars, earned together: Arjun 5 and Meera 4. Tonight Meera picks the film")
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)                    // "Pick a film", no film app on this TV
        // With no film app installed, OK shows a toast and opens the system settings.
        assertEquals("Prime Video isn't installed on this TV", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
        // Registering a launcher activity in this package makes the same OK start the film app
        // instead.
        val film = ComponentName("com.amazon.avod", "com.amazon.avod.Main")
        shadowOf(app.activity.packageManager).apply {
            addActivityIfNotPresent(film)
            addIntentFilterForActivity(film, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("com.amazon.avod", shadowOf(app.activity).nextStartedActivity.`package`)
        // Starting a new goal returns to the quest board.
        choose("Start a new goal")
        app.idle(1_000)
        assertShows("QUEST BOARD")
    }

    @Test fun keeperLineOfAnOpenedQuestIsSpokenOnlyWithSpeechOn() {
        // Takes the last engine created, which is the activity's, and reports SUCCESS to it as a
        // device would.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Speech is turned off before any quest opens.
        repo.applyRemote { it.copy(settings = it.settings.copy(ttsOn = false)) }
        app.idle(1_000)
        choose("Adding and taking away")
        assertTrue(tts.spokenTextList.isEmpty())
        // BACK first, so the next quest opens from the board with speech turned on.
        app.press(KeyEvent.KEYCODE_BACK)
        repo.applyRemote { it.copy(settings = it.settings.copy(ttsOn = true)) }
        choose("Fractions homework")
        // The quest's keeper line is spoken when the quest opens.
        assertEquals("Snap your homework, Arjun The AI Tutor will take a look.", tts.lastSpokenText)
    }
}
