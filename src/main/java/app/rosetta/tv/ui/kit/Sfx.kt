package app.rosetta.tv.ui.kit

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import app.rosetta.tv.R

/**
 * Short UI sounds, preloaded once into a [SoundPool], plus an optional looping background track.
 */
object Sfx {
    private var pool: SoundPool? = null
    /**
     * Slot i holds the pool id for the constant i, so the constants must stay within 0 to 6.
     */
    private val ids = IntArray(7)
    private var music: MediaPlayer? = null

    fun init(context: Context) {
        // Repeat calls do nothing while the pool exists.
        if (pool != null) return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // At most six sounds overlap at once.
        val p = SoundPool.Builder().setMaxStreams(6).setAudioAttributes(attrs).build()
        ids[0] = p.load(context, R.raw.sfx_move, 1)
        ids[1] = p.load(context, R.raw.sfx_select, 1)
        ids[2] = p.load(context, R.raw.sfx_found, 1)
        ids[3] = p.load(context, R.raw.sfx_home, 1)
        ids[4] = p.load(context, R.raw.sfx_reward, 1)
        ids[5] = p.load(context, R.raw.sfx_carve, 1)
        ids[6] = p.load(context, R.raw.sfx_levelup, 1)
        pool = p
        // The background track is optional; it is only set up when the resource exists.
        runCatching {
            val resId = context.resources.getIdentifier("music_home", "raw", context.packageName)
            if (resId != 0) {
                music = MediaPlayer.create(context, resId)?.apply {
                    isLooping = true
                    setVolume(0.22f, 0.22f)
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
    fun musicOn() = runCatching { music?.start() }
    fun musicOff() = runCatching { music?.pause() }

    /**
     * Clearing both fields lets a later init build everything again.
     */
    fun release() { pool?.release(); pool = null; music?.release(); music = null }

    const val Move = 0
    const val Select = 1
    const val Found = 2
    const val Home = 3
    const val Reward = 4
    const val Carve = 5
    const val LevelUp = 6
}
