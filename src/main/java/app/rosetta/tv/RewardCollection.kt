package app.rosetta.tv

import androidx.compose.runtime.MutableState

import app.rosetta.tv.data.QuestReward

/** Collects quest rewards from the repository into the pending-reward state. */
internal suspend fun collectRewards(
    activity: MainActivity,
    pendingReward: MutableState<QuestReward?>,
) {
    // Each emitted reward overwrites the last, so only the newest stays pending until it is shown.
    activity.repo.rewards.collect { pendingReward.value = it }
}
