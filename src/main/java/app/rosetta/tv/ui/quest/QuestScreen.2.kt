package app.rosetta.tv.ui.quest

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import app.rosetta.tv.data.Quest
import app.rosetta.tv.data.QuestStage
import app.rosetta.tv.ui.kit.ButtonTone
import app.rosetta.tv.ui.kit.RosettaButton

// Content of the animated claim-rewards area: a full-width button that shows the quest's rewards.
@Composable
private fun AnimatedVisibilityScope.claimRewardsContent(
    onClaim: () -> Unit,
    claim: FocusRequester,
    quest: Quest,
) = RosettaButton(
    "Claim rewards", onClaim, Modifier
        .focusRequester(claim)
        .fillMaxWidth(),
    icon = "🎁", hint = "+${quest.xpReward} XP · +${quest.coinReward} coins · a star for the Family Goal",
    tone = ButtonTone.Lime,
    bottomInset = true,
)

// --- small helpers ------------------------------------------------------------------------------

private fun stageLabel(s: QuestStage): String = when (s) {
    QuestStage.Ready -> "WAITING FOR PHOTO"
    QuestStage.Scanning -> "✦ LOOKING"
    QuestStage.Found -> "TIDY TIME"
    QuestStage.Verifying -> "✦ CHECKING"
    QuestStage.Practising -> "PRACTICE"
    QuestStage.Partial -> "ALMOST"
    QuestStage.Checking -> "GROWN-UP CHECK"
    QuestStage.Done -> "COMPLETE"
    // AwaitingBefore, AwaitingAfter and Checked reuse the labels of Ready, Found and Practising.
    // With no else branch, a new stage won't compile until it gets a label.
    QuestStage.AwaitingBefore -> "WAITING FOR PHOTO"
    QuestStage.AwaitingAfter -> "TIDY TIME"
    QuestStage.Checked -> "PRACTICE"
}

/**
 * No photo before one is taken. Scanning, Found and AwaitingAfter show the before photo. Every
 * other stage, including new ones, prefers the after photo and falls back to the before photo.
 */
private fun photoFor(q: Quest): String? = when (q.stage) {
    QuestStage.Ready, QuestStage.AwaitingBefore -> null
    QuestStage.Scanning, QuestStage.Found, QuestStage.AwaitingAfter -> q.beforePhoto
    else -> q.afterPhoto ?: q.beforePhoto
}
