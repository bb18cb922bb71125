package app.rosetta.tv

import android.view.KeyEvent as AndroidKeyEvent

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type

import app.rosetta.tv.data.Household

/** Remote keys: fast-forward sends an emote; Back steps back to Home from any screen except Home, Reward and Intro. */
internal class KeyHandler(
    private val activity: MainActivity,
    private val household: State<Household>,
    private val screen: MutableState<Screen>,
    private val arenaQuizPending: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val code = event.key.nativeKeyCode
        // Fast-forward sends a random emote from a random kid; with no kids it sends nothing.
        if (event.type == KeyEventType.KeyDown && code == AndroidKeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            val emote = listOf("🔥", "💀", "🫶", "⚡", "🏆", "😭").random()
            household.value.kids.randomOrNull()?.let { activity.repo.emote(it.id, emote) }
            return true
        }
        if (code != AndroidKeyEvent.KEYCODE_BACK) return false
        val current = screen.value
        return if (current != Screen.Home && current !is Screen.Reward && current != Screen.Intro) {
            // Navigation happens on KeyUp only, so a press moves once. KeyDown is still consumed,
            // so the system sees neither half.
            if (event.type == KeyEventType.KeyUp) {
                arenaQuizPending.value = false   // cancel any pending Arena quiz
                screen.value = Screen.Home  // step back to Home
            }
            true      // consume the Back press (not fall through to the system)
        } else false  // let the system handle Back
    }
}
