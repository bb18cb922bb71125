package app.rosetta.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Quest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Has the Keeper speak a completed quest's line. Locally the line is spoken right away without
 * audio. On the cloud it waits for a household snapshot that carries the quest's audio for the
 * same line; if none arrives within the wait, the line is spoken without audio.
 */
@Composable
internal fun KeeperSpeech(activity: MainActivity, quest: Quest, household: State<Household>) {
    LaunchedEffect(quest.id) {
        val audio = if (household.value.live) {
            withTimeoutOrNull(25_000L) {
                activity.repo.household
                    .map { h ->
                        h.quests.firstOrNull { it.id == quest.id }
                            ?.takeIf { it.keeperLine == quest.keeperLine }
                            ?.keeperAudio
                    }
                    .first { it != null }
            }
        } else {
            null
        }
        activity.keeper.speak(quest.keeperLine, audio)
    }
}
