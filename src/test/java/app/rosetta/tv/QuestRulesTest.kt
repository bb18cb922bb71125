/*
 * Checks rules with no UI involved. LocalRepository runs inside runTest's scope, so
 * advanceUntilIdle completes its delayed agent work, and markerBounds is computed from normalised
 * detections. A collector records every reward the repository emits, which lets each test count
 * payouts.
 */
package app.rosetta.tv

import androidx.compose.ui.unit.dp
import app.rosetta.tv.data.LocalRepository
import app.rosetta.tv.data.QuestReward
import app.rosetta.tv.data.QuestStage
import dev.rosetta.visionoverlay.Detection
import dev.rosetta.visionoverlay.MarkerBounds
import dev.rosetta.visionoverlay.VisionOverlayStyle
import dev.rosetta.visionoverlay.markerBounds
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** The quest rules the jobs rest on: the phone's photos, the practice round and the overlay's boxes. */
@OptIn(ExperimentalCoroutinesApi::class)
class QuestRulesTest {

    /**
     * Collects in backgroundScope on an unconfined dispatcher, so rewards are gathered at once and
     * the collector is cancelled when the test ends instead of keeping runTest waiting.
     */
    private fun TestScope.rewardsOf(repo: LocalRepository) = mutableListOf<QuestReward>().also { list ->
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { repo.rewards.collect { list += it } }
    }

    @Test fun aPhotoAfterDoneIsIgnoredAndADoneQuestDoesNotReopen() = runTest {
        // The TestScope is passed in, so the repository's coroutines run on the test scheduler.
        val repo = LocalRepository(this)
        val rewards = rewardsOf(repo)
        repo.openQuest("q_arjun_room")
        // Three photos finish the quest, so the fourth arrives after Done.
        repeat(4) { repo.devPhoneUpload("q_arjun_room"); advanceUntilIdle() }
        // Opening the quest again does not move a Done quest back to an earlier stage.
        repo.openQuest("q_arjun_room")
        val quest = repo.household.value.quest("q_arjun_room")
        assertEquals(QuestStage.Done, quest.stage)
        assertEquals("rosetta/reference/room_after_done.webp", quest.afterPhoto)
        assertEquals(1, rewards.size)
    }

    @Test fun practiceKeepsTheFirstAnswerAndEndsDoneOnlyAfterTheLast() = runTest {
        val repo = LocalRepository(this)
        val rewards = rewardsOf(repo)
        val id = "q_meera_homework"
        repo.openQuest(id)
        repo.devPhoneUpload(id); advanceUntilIdle()
        val practice = repo.household.value.quest(id).practice
        assertEquals(QuestStage.Practising, repo.household.value.quest(id).stage)
        val first = practice[0]
        // (answer + 1) % size always picks a wrong choice, wrapping around: an answer of 3 among 4
        // choices gives 0.
        repo.answerPractice(id, first.id, (first.answer + 1) % first.choices.size)
        repo.answerPractice(id, first.id, first.answer)
        repo.devPhoneUpload(id); advanceUntilIdle()                      // a photo during practice
        // The first answer was wrong and it stands, despite the right second answer and the photo
        // sent during practice.
        assertEquals(false, repo.household.value.quest(id).answers.getValue(first.id).correct)
        // Drops the first and last questions and answers the rest correctly; the stage stays
        // Practising until the last one.
        practice.drop(1).dropLast(1).forEach { repo.answerPractice(id, it.id, it.answer) }
        advanceUntilIdle()
        assertEquals(QuestStage.Practising, repo.household.value.quest(id).stage)
        repo.answerPractice(id, practice.last().id, practice.last().answer)
        advanceUntilIdle()
        val quest = repo.household.value.quest(id)
        assertEquals(QuestStage.Done, quest.stage)
        // One fewer than all, because only the first answer was wrong.
        assertEquals(practice.size - 1, quest.practiceRight)
        assertEquals(listOf(id), rewards.map { it.questId })
    }

    @Test fun overlayPlacesABoxFromNormalisedCoordinates() {
        val style = VisionOverlayStyle()                                  // 4 dp padding, 18 dp at least
        // On 400 by 200 dp, x from 0.25 to 0.75 gives 100 to 300 and y from 0.5 to 1 gives 100 to
        // 200. Adding 4 dp of padding on each side gives 96, 96, 208, 108.
        assertEquals(MarkerBounds(96.dp, 96.dp, 208.dp, 108.dp),
            markerBounds(Detection("sock", 0.25f, 0.5f, 0.75f, 1f), 400.dp, 200.dp, style))
        // A point at 200, 100 with no size grows to 18 dp, centred on it: 200 − 9 = 191 and 100 −
        // 9 = 91.
        assertEquals(MarkerBounds(191.dp, 91.dp, 18.dp, 18.dp),
            markerBounds(Detection("pin", 0.5f, 0.5f, 0.5f, 0.5f), 400.dp, 200.dp, style))
    }
}
