package app.rosetta.tv

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf

/**
 * Narration on/off (F7) and the clean screen that hides help hints (F8), kept in
 * SharedPreferences so they outlast the app. Each change also bumps a Compose state that every
 * read touches, so a screen reading either setting redraws at once.
 */
object NarrationSettings {
    private const val PREFS = "narration"
    private const val ENABLED = "enabled"
    private const val CLEAN_SCREEN = "clean_screen"

    /** Bumped on every change; reading it subscribes the caller's composition. */
    private val changes = mutableIntStateOf(0)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun read(context: Context, key: String, default: Boolean): Boolean {
        changes.intValue
        return prefs(context).getBoolean(key, default)
    }

    private fun write(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
        changes.intValue++
    }

    /** Whether the Keeper speaks; on until turned off. */
    fun enabled(context: Context): Boolean = read(context, ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) = write(context, ENABLED, enabled)

    /** Whether on-screen help hints are hidden; off until turned on. */
    fun cleanScreen(context: Context): Boolean = read(context, CLEAN_SCREEN, false)

    fun setCleanScreen(context: Context, clean: Boolean) = write(context, CLEAN_SCREEN, clean)
}
