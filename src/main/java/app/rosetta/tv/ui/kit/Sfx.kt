package app.rosetta.tv.ui.kit

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.SystemClock
import app.rosetta.tv.R

/**
 * Short UI sounds, preloaded once into a [SoundPool], plus an optional looping background track
 * and an optional looping ambience. The soundtracks are the raw resources named music_* (music_home
 * first) and the ambiences those named ambience_*; with none bundled their keys do nothing.
 */
object Sfx {
    private var pool: SoundPool? = null
    /**
     * Slot i holds the pool id for the constant i, so the constants must stay within 0 to 6.
     */
    private val ids = IntArray(7)
    private var music: MediaPlayer? = null
    private var ambience: MediaPlayer? = null
    private var app: Context? = null
    /** Index into the soundtracks (or ambiences); one past the last means silence. */
    private var track = 0
    private var ambienceTrack = -1
    private var musicVol = 0.22f
    private var ambienceVol = 0.3f
    /** Uptime of the last key-down seen by [canPress]. */
    private var lastPress = 0L

    fun init(context: Context) {
        // Repeat calls do nothing while the pool exists.
        if (pool != null) return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // At most six sounds overlap at once.
        val p = SoundPool.Builder().setMaxStreams(6).setAudioAttributes(attrs).build()
        ids[Move] = p.load(context, R.raw.sfx_move, 1)
        ids[Select] = p.load(context, R.raw.sfx_select, 1)
        ids[Found] = p.load(context, R.raw.sfx_found, 1)
        ids[Home] = p.load(context, R.raw.sfx_home, 1)
        ids[Reward] = p.load(context, R.raw.sfx_reward, 1)
        ids[Carve] = p.load(context, R.raw.sfx_carve, 1)
        ids[LevelUp] = p.load(context, R.raw.sfx_levelup, 1)
        pool = p
        app = context.applicationContext
        // The background track is optional; it is only set up when the resource exists.
        runCatching {
            val resId = context.resources.getIdentifier("music_home", "raw", context.packageName)
            if (resId != 0) {
                music = MediaPlayer.create(context, resId)?.apply {
                    isLooping = true
                    setVolume(musicVol, musicVol)
                }
            }
        }
    }

    /**
     * Move defaults to 0.35 and every other sound to 0.80, and nothing plays before init.
     */
    fun play(id: Int, volume: Float = if (id == Move) 0.35f else 0.80f) {
        pool?.play(ids[id], volume, volume, 1, 0, 1f)
    }

    /**
     * With no track these do nothing, and runCatching absorbs MediaPlayer state errors.
     */
    fun musicOn() = runCatching { music?.start(); ambience?.start() }
    fun musicOff() = runCatching { music?.pause(); ambience?.pause() }

    /** Raw resource ids whose names start with [prefix], sorted by name (music_home first). */
    private fun raws(prefix: String): List<Int> = R.raw::class.java.fields
        .filter { it.name.startsWith(prefix) }
        .sortedBy { if (it.name == "music_home") "" else it.name }
        .map { it.getInt(null) }

    /** A started looping player for [resId] at [volume], or null when it can't be made. */
    private fun loop(resId: Int, volume: Float): MediaPlayer? = runCatching {
        MediaPlayer.create(app, resId)?.apply { isLooping = true; setVolume(volume, volume); start() }
    }.getOrNull()

    /** Switches to the next soundtrack; after the last comes silence, then the first again. */
    fun cycleMusic() {
        val tracks = raws("music_")
        if (app == null || tracks.isEmpty()) return
        runCatching { music?.release() }
        track = (track + 1) % (tracks.size + 1)
        music = tracks.getOrNull(track)?.let { loop(it, musicVol) }
    }

    /** Sets the soundtrack's volume, kept within 0 to 1. */
    fun musicVolume(level: Float) {
        musicVol = level.coerceIn(0f, 1f)
        runCatching { music?.setVolume(musicVol, musicVol) }
    }

    fun musicLevel(): Float = musicVol

    /** Switches to the next ambience; it starts silent, and after the last comes silence again. */
    fun cycleAmbience() {
        val loops = raws("ambience_")
        if (app == null || loops.isEmpty()) return
        runCatching { ambience?.release() }
        ambienceTrack = (ambienceTrack + 1) % (loops.size + 1)
        ambience = loops.getOrNull(ambienceTrack)?.let { loop(it, ambienceVol) }
    }

    /** Sets the ambience's volume, kept within 0 to 1. */
    fun ambienceVolume(level: Float) {
        ambienceVol = level.coerceIn(0f, 1f)
        runCatching { ambience?.setVolume(ambienceVol, ambienceVol) }
    }

    fun ambienceLevel(): Float = ambienceVol

    /**
     * Debounce against key repeat: true when at least [PRESS_GAP_MS] passed since the previous
     * key-down, so a held key gets through once and its repeats are swallowed.
     */
    fun canPress(): Boolean {
        val now = SystemClock.uptimeMillis()
        val ok = now - lastPress >= PRESS_GAP_MS
        lastPress = now
        return ok
    }

    /**
     * Clearing the fields lets a later init build everything again.
     */
    fun release() { pool?.release(); pool = null; music?.release(); music = null; ambience?.release(); ambience = null; track = 0; ambienceTrack = -1 }

    const val Move = 0
    const val Select = 1
    const val Found = 2
    const val Home = 3
    const val Reward = 4
    const val Carve = 5
    const val LevelUp = 6
    private const val PRESS_GAP_MS = 300L
}
