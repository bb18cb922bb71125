/*
 * Acts only when the pending flag is set and the household quiz exists, is not done and has
 * questions; otherwise no state changes.
 */
package app.rosetta.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.rosetta.tv.data.Household
import app.rosetta.tv.ui.raid.ArenaLauncher

/** Launches the pending Arena quiz once it has unanswered questions, then returns Home. */
internal fun launchArenaQuizIfPending(
    activity: MainActivity,
    household: State<Household>,
    arenaQuizPending: MutableState<Boolean>,
    screen: MutableState<Screen>,
) {
    val quiz = household.value.quiz
    if (arenaQuizPending.value && quiz != null && !quiz.done && quiz.questions.isNotEmpty()) {
        // Cleared first, so a repeat call with the same state launches nothing.
        arenaQuizPending.value = false
        // A null intent skips the launch, but the flag stays cleared and Home is still shown.
        ArenaLauncher.quizIntent(activity, household.value)?.let { activity.arena.launch(it) }
        screen.value = Screen.Home
    }
}
