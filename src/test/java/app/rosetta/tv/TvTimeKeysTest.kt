package app.rosetta.tv

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.media.SoundPool
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import androidx.lifecycle.Lifecycle
import app.rosetta.tv.data.LocalRepository
import app.rosetta.tv.data.QuestStage
import app.rosetta.tv.data.RosettaRepository
import app.rosetta.tv.ui.kit.Sfx
import app.rosetta.tv.ui.raid.ArenaLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** TV time, the keeper's voice, the remote's extra keys, emotes, music and the debug start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvTimeKeysTest {
    lateinit var app: AppDriver

    /**
     * MainActivity as on a TV (AppDriver: out of touch mode, so each screen's first control holds
     * focus and the remote's keys reach the handlers). Started by the
     * debug extra "home" ("tomas" for debugStart…), on LocalRepository (offline…: an API that
     * can't be reached, so the household is the cloud's optimistic one and never changes).
     */
    @get:Rule val tv = TestRule { base, d ->
        app = AppDriver(if (d.methodName.startsWith("debugStart")) "tomas" else "home",
            apiUrl = { if (d.methodName.startsWith("offline")) "http://127.0.0.1:9" else "" })
        app.apply(base, d)
    }

    private val household get() = app.activity.repo.household.value

    /** The keeper's text-to-speech engine, brought up as the device's would be; it records what it is asked to say. */
    private fun engine() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        .also { it.onInitListener.onInit(TextToSpeech.SUCCESS) }

    private fun assertShows(vararg texts: String) = texts.forEach { assertTrue("$it in ${app.texts()}", app.shows(it)) }

    @Suppress("UNCHECKED_CAST")
    private fun <T> sfx(name: String): T = Sfx::class.java.getDeclaredField(name).apply { isAccessible = true }.get(Sfx) as T

    /** Leaves for another app and comes back: the activity pauses and resumes. */
    private fun awayAndBack() = app.compose.activityRule.scenario
        .moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)

    @Test fun keeperSpeaksEachScreensLineAndNarrationOffKeepsHimSilentAcrossRestarts() {
        app.idle(1_000)
        val said = engine()
        app.press(KeyEvent.KEYCODE_F5)
        val home = "Welcome home, Arjun and Meera! 6 quests are open, and the Family Goal has 0 of 9 stars."
        assertEquals(home, said.lastSpokenText)
        app.press(KeyEvent.KEYCODE_F6)
        assertEquals("The Keeper is listening. Every tidy room and every answer adds a star.", said.lastSpokenText)
        app.press(KeyEvent.KEYCODE_F6)
        assertEquals("Evening, family. The stone is waiting for tonight's stars.", said.lastSpokenText)

        // The quest's line is spoken as it opens (emoji dropped), and F5 says it again.
        app.select("Tidy your room")
        val quest = "Snap your room, Arjun Let's find the Lost Things."
        assertEquals(quest, said.lastSpokenText)
        app.press(KeyEvent.KEYCODE_F5)
        assertEquals(listOf(quest, quest), said.spokenTextList.takeLast(2))

        // The phone's three photos finish it; the reward screen speaks the quest's last line, F5 the reward's.
        repeat(3) { app.press(KeyEvent.KEYCODE_MENU); app.idle(4_000) }
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        app.idle(1_000)
        assertEquals("ALL HOME. Absolute legend Claim your star!", said.lastSpokenText)
        app.idle(8_000)
        app.press(KeyEvent.KEYCODE_F5)
        assertEquals("Incantation complete! Tidy your room", said.lastSpokenText)

        app.press(KeyEvent.KEYCODE_F7)
        app.press(KeyEvent.KEYCODE_F5, KeyEvent.KEYCODE_F6)
        assertEquals("Incantation complete! Tidy your room", said.lastSpokenText)
        // The setting outlasts the activity (and its LocalRepository, which starts afresh): the new
        // keeper is silent until F7 turns him back on.
        app.compose.activityRule.scenario.recreate()
        app.idle(1_000)
        val again = engine()
        app.press(KeyEvent.KEYCODE_F5)
        assertTrue(again.spokenTextList.isEmpty())
        app.press(KeyEvent.KEYCODE_F7, KeyEvent.KEYCODE_F5)
        assertEquals(home, again.lastSpokenText)
    }

    @Test fun offlineQuizLoadingScreenHoldsFocusSoF5SaysTheLoadingLine() {
        val arena = ComponentName(ArenaLauncher.PACKAGE, "${ArenaLauncher.PACKAGE}.Main")
        shadowOf(app.activity.packageManager).apply {
            addActivityIfNotPresent(arena)
            addIntentFilterForActivity(arena, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        app.idle(1_000)
        val said = engine()
        // The questions never come, so the loading screen stays; nothing on it is a control.
        app.select("Quiz Night")
        app.idle(1_000)
        assertShows("Family Quiz Night", "Rosetta is writing 8 questions")
        app.press(KeyEvent.KEYCODE_F5)
        assertEquals("Quiz Night! I'm writing tonight's questions for Arjun and Meera.", said.lastSpokenText)
    }

    @Test fun fastForwardSendsAKidsEmoteAndTheEmoteLayerShowsIt() {
        app.idle(1_000)
        val before = app.texts()
        app.press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        val emote = household.emotes.single()
        val kid = household.kid(emote.kidId).name
        assertEquals(before.count { it == emote.emoji } + 1, app.texts().count { it == emote.emoji })
        assertEquals(before.count { it == kid } + 1, app.texts().count { it == kid })
        // A household with no kids yet: the key is taken and sends nothing.
        (app.activity.repo as LocalRepository).applyRemote { it.copy(kids = emptyList(), quests = emptyList()) }
        app.idle(1_000)
        app.press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        assertEquals(1, household.emotes.size)
    }

    @Test fun musicKeysCycleTheTrackAndStepTheLevels() {
        app.idle(1_000)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        // music_home is the only track: M goes to silence, then back to it.
        app.press(KeyEvent.KEYCODE_M)
        assertNull(sfx<MediaPlayer?>("music"))
        app.press(KeyEvent.KEYCODE_M)
        val music = sfx<MediaPlayer>("music")
        assertTrue(music.isPlaying)
        assertEquals(R.raw.music_home, shadowOf(music).sourceResId)

        val level = Sfx.musicLevel()
        app.press(KeyEvent.KEYCODE_PERIOD)
        assertEquals((level + 0.1f).coerceAtMost(1f), Sfx.musicLevel(), 1e-4f)
        assertEquals(Sfx.musicLevel(), shadowOf(music).leftVolume, 1e-4f)
        app.press(KeyEvent.KEYCODE_COMMA)
        assertEquals(Sfx.musicLevel(), shadowOf(music).leftVolume, 1e-4f)
        assertEquals((level + 0.1f).coerceAtMost(1f) - 0.1f, Sfx.musicLevel(), 1e-4f)
        // ambience_soft is the only loop: [ starts it, ] raises its volume, the next [ silences it.
        val level2 = Sfx.ambienceLevel()
        app.press(KeyEvent.KEYCODE_LEFT_BRACKET)
        val ambience = sfx<MediaPlayer>("ambience")
        assertTrue(ambience.isPlaying)
        assertEquals(R.raw.ambience_soft, shadowOf(ambience).sourceResId)
        app.press(KeyEvent.KEYCODE_RIGHT_BRACKET)
        assertEquals((level2 + 0.1f).coerceAtMost(1f), shadowOf(ambience).leftVolume, 1e-4f)
        app.press(KeyEvent.KEYCODE_LEFT_BRACKET)
        assertNull(sfx<MediaPlayer?>("ambience"))
    }

    @Test fun f8HidesTheQuestsHelpHintAndShowsItAgain() {
        app.idle(1_000)
        app.select("Tidy your room")
        assertShows("Waiting for Arjun's photo")
        app.press(KeyEvent.KEYCODE_F8)
        assertFalse(app.shows("Waiting for Arjun's photo"))
        app.press(KeyEvent.KEYCODE_F8)
        assertShows("Waiting for Arjun's photo")
    }

    @Test fun mustDosUnlockTvTimeAndWatchingChargesTheWholeMinutesAwayOnce() {
        app.idle(1_000)
        val local = app.activity.repo as LocalRepository
        fun mustDos(vararg done: String) = local.applyRemote { h ->
            h.copy(quests = h.quests.map { q ->
                if (q.id !in setOf("q_arjun_room", "q_meera_room")) q
                else q.copy(mustDo = true, stage = if (q.id in done) QuestStage.Done else QuestStage.Ready)
            })
        }
        mustDos("q_meera_room")
        app.idle(1_000)
        assertShows("1/2", "1 must-do to go", "Arjun: Tidy your room", "Then 45 minutes of TV unlock.")
        assertFalse(app.shows("Netflix"))
        val sounds = shadowOf(sfx<SoundPool>("pool"))
        mustDos("q_meera_room", "q_arjun_room")
        app.idle(1_000)
        assertShows("45 min earned!", "Pick something to watch.", "Prime Video", "YouTube", "Netflix")
        assertTrue("unlock chime", sounds.wasResourcePlayed(R.raw.sfx_reward))

        app.select("Netflix")
        assertEquals("Netflix isn't installed on this TV", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app.activity).nextStartedActivity)

        val netflix = ComponentName("com.netflix.ninja", "com.netflix.ninja.Main")
        shadowOf(app.activity.packageManager).apply {
            addActivityIfNotPresent(netflix)
            addIntentFilterForActivity(netflix, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        app.select("Netflix")
        val started = shadowOf(app.activity).nextStartedActivity
        assertEquals(netflix, started.component)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // LocalRepository keeps no TV minutes, so the charge is read where the activity hands it on.
        val charged = mutableListOf<Int>()
        val repo = app.activity.repo
        app.activity.repo = object : RosettaRepository by repo {
            override fun useTvTime(minutes: Int) { charged += minutes }
        }
        // 61 s away (the launch time is wall-clock, so it is moved back) is two whole minutes.
        MainActivity::class.java.getDeclaredField("watchStartMs").apply { isAccessible = true }
            .let { it.setLong(app.activity, it.getLong(app.activity) - 61_000) }
        awayAndBack()
        awayAndBack()
        assertEquals(listOf(2), charged)
    }

    @Test fun debugStartOpensTheNamedScreenAtOnceSkippingTheIntro() {
        app.idle(300)
        assertShows("How Arjun is doing")
        assertFalse(app.shows("ROSETTA"))
    }
}
