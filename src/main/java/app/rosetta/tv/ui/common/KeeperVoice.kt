package app.rosetta.tv.ui.common

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.util.Log
import app.rosetta.tv.NarrationSettings
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.HouseholdSettings
import app.rosetta.tv.data.QuestStage
import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * Speaks the Keeper's lines. A line listed in the bundled voice/index.json
 * manifest is played from its clip; any other line, or one whose clip fails
 * to play, is spoken by the device's text-to-speech engine. Emoji and symbols
 * are stripped first, so only words are ever spoken. Nothing is said while
 * narration is off (NarrationSettings).
 */
class KeeperVoice(context: Context) : TextToSpeech.OnInitListener {
    private val app = context.applicationContext
    private val tts = TextToSpeech(app, this)
    private var ready = false

    // A line the device voice is asked for before the engine has finished
    // initialising, so it is spoken the moment it comes up.
    private var pending: String? = null

    /** Whatever clip is playing right now, so a new line can silence it. */
    private var player: MediaPlayer? = null

    /**
     * Line text mapped to the clip file under voice/ that answers it, read from
     * voice/index.json. Empty when the manifest cannot be read.
     */
    private val bundled: Map<String, String> = runCatching {
        val text = app.assets.open("voice/index.json").bufferedReader().use { it.readText() }
        val json = JSONObject(text)
        json.keys().asSequence().associateWith(json::getString)
    }.getOrDefault(emptyMap())

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        if (!ready) return
        tts.language = Locale.US
        // A slightly slower, lower device voice.
        tts.setSpeechRate(0.92f)
        tts.setPitch(0.88f)
        // Speak whatever the engine was asked for before it was ready.
        pending?.let { speakDevice(it) }
    }

    /**
     * Voice [raw] by playing the clip bundled for it, or, when there is none or
     * it fails, by speaking the line aloud. [audio] is a path to a clip file
     * that is played instead when it exists.
     */
    fun speak(raw: String, audio: String? = null) {
        if (!NarrationSettings.enabled(app)) return
        // A blank line with a clip path still proceeds; if that clip fails, the blank line then
        // says nothing.
        if (raw.isBlank() && audio == null) return
        // Silences any clip and flushes the device voice so two lines never overlap.
        stop()

        // Keys must match the trimmed line exactly; emoji are not stripped before this lookup.
        val asset = bundled[raw.trim()]
        val played = when {
            // An explicit clip path wins over the bundled clip; a missing file falls through to
            // it.
            audio != null && File(audio).exists() -> play { setDataSource(audio) }
            asset != null -> play {
                app.assets.openFd("voice/$asset").use { fd ->
                    setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                }
            }
            else -> false
        }
        // No clip could be played, so the line is spoken by the device voice.
        if (!played) speakDevice(raw)
    }

    /** Plays one clip; false when it could not, so the line is spoken live. */
    private fun play(source: MediaPlayer.() -> Unit): Boolean = runCatching {
        MediaPlayer().also { player = it }.apply {
            source()
            // Clears the field only if no newer clip has replaced this one meanwhile.
            setOnCompletionListener { it.release(); if (player === it) player = null }
            prepare()
            start()
        }
    }.onFailure { e ->
        // The player that failed is released, not left behind.
        player?.release(); player = null
        Log.w("KeeperVoice", "clip failed, using the device voice: ${e.message}")
    }.isSuccess

    private fun stop() {
        // Errors from stopping a player in a bad state are ignored; the field is cleared
        // regardless.
        player?.runCatching {
            stop()
            release()
        }
        player = null
        if (ready) tts.stop()
    }

    /**
     * Speak [raw] through the device voice. A line that strips to nothing has
     * nothing to say; a line spoken before the engine is up waits for it.
     */
    private fun speakDevice(raw: String) {
        // For example "Hello 👋   there ✨" becomes "Hello there".
        val line = raw
            .replace(Regex("[\\p{So}\\p{Cn}\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{FE0F}]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
        if (line.isBlank()) return
        if (!ready) {
            // Only the latest early line is kept; earlier ones are replaced.
            pending = line
            return
        }
        // QUEUE_FLUSH drops anything still queued, so only this line is heard.
        tts.speak(line, TextToSpeech.QUEUE_FLUSH, null, line.hashCode().toString())
    }

    /** The Keeper's word on the house: who is here, what is open and how the Family Goal stands. */
    fun homeCommentary(household: Household): String {
        val open = household.quests.count { it.stage != QuestStage.Done }
        val names = household.kids.joinToString(" and ") { it.name }.ifEmpty { "family" }
        val quests = when (open) {
            0 -> "Every quest is done"
            1 -> "One quest is open"
            else -> "$open quests are open"
        }
        return "Welcome home, $names! $quests, and the Family Goal has " +
                "${household.glyphsEarned} of ${household.glyphs.size} stars."
    }

    /** What the Keeper says while tonight's quiz questions are being written. */
    fun quizLoading(household: Household): String {
        val names = household.kids.joinToString(" and ") { it.name }.ifEmpty { "family" }
        val count = household.quiz?.questions?.size ?: 0
        return if (count > 0) "Quiz Night! $count questions for $names are almost ready."
        else "Quiz Night! I'm writing tonight's questions for $names."
    }

    /** Which of [OPENINGS] F6 says next. */
    private var opening = -1

    /** Steps to the next ambient opening line and says it when the household has the voice on. */
    fun cycleOpening(settings: HouseholdSettings) {
        opening = (opening + 1) % OPENINGS.size
        if (settings.ttsOn) speak(OPENINGS[opening])
    }

    fun shutdown() {
        stop()
        tts.shutdown()
    }
}

/** The Keeper's ambient openings, stepped through by [KeeperVoice.cycleOpening]. */
private val OPENINGS = listOf(
    "The Keeper is listening. Every tidy room and every answer adds a star.",
    "Evening, family. The stone is waiting for tonight's stars.",
    "Quests are on the board. Pick one and I'll be right behind you.",
)
