/*
 * Checks LocalRepository's household rules by calling its public actions on a repository built on
 * the test's own scope, then reading household.value. The helpers get the state ready by finishing
 * a tidy quest or defeating the raid. Because the repository runs in the TestScope, each test must
 * advance the scheduler (advanceUntilIdle) before asserting on work the repository launched.
 */
package app.rosetta.tv.data

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The household rules the jobs rest on, driven through LocalRepository's own actions. */
@OptIn(ExperimentalCoroutinesApi::class)
class LocalRepositoryTest {

    private fun LocalRepository.kid(id: String) = household.value.kid(id)

    /** Open a tidy quest and send the phone's three photos: before, partial, all home. */
    private fun TestScope.finishTidy(repo: LocalRepository, questId: String) {
        repo.openQuest(questId)
        // After each upload, advanceUntilIdle runs the work the upload started on the test
        // scheduler, so the next photo finds the quest one stage further on.
        repeat(3) { repo.devPhoneUpload(questId); advanceUntilIdle() }
    }

    /** Hit the raid's boss until it falls. */
    private fun defeatRaid(repo: LocalRepository) {
        repo.startRaid()
        // If startRaid left no raid, `null == false` is false and the loop stops rather than
        // hitting forever.
        while (repo.household.value.raid?.defeated == false) repo.devRaidHit()
    }

    // ── Shop ──

    @Test fun buyIsRefusedThenPaidAndEquipped() = runTest {
        val repo = LocalRepository(this)
        assertFalse("no coins yet", repo.buy("arjun", "hat"))
        defeatRaid(repo)                                    // 200 coins each
        assertTrue(repo.buy("arjun", "cape"))
        val arjun = repo.kid("arjun")
        // The raid paid 200 coins, so 200 − 80 shows the cape cost 120.
        assertEquals(80, arjun.coins)
        assertTrue("cape" in arjun.owned)
        assertEquals("cape", arjun.equipped)
        assertEquals("arjun_cape", arjun.avatar)
        assertFalse("already owned", repo.buy("arjun", "cape"))
        // The coin count does not change, so popcorn must cost more than the 80 that remain.
        assertFalse("too few coins", repo.buy("arjun", "popcorn"))
        assertEquals(80, repo.kid("arjun").coins)
    }

    // ── A finished tidy quest ──

    @Test fun finishedTidyQuestPaysItsReward() = runTest {
        val repo = LocalRepository(this)
        val rewards = mutableListOf<QuestReward>()
        // The unconfined dispatcher collects each reward as soon as it is emitted, and
        // backgroundScope cancels the collector when the test ends.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { repo.rewards.collect { rewards += it } }
        // Starting 10 xp short of 100 and with two sock rescues, one finished quest crosses both
        // the level and the rarity thresholds.
        repo.applyRemote { h ->
            h.copy(kids = h.kids.map { if (it.id == "arjun") it.copy(xp = 90) else it },
                codex = h.codex.map { if (it.character == "sock") it.copy(rescues = 2) else it })
        }

        finishTidy(repo, "q_arjun_room")

        val r = rewards.single()
        assertTrue(r.leveledUp)
        assertEquals(2, r.newLevel)
        val arjun = repo.kid("arjun")
        assertEquals(2 to 65, arjun.level to arjun.xp)      // 90 + 75 - 100 carried over
        assertEquals(30, arjun.coins)
        assertEquals(listOf("sock"), r.codexUpgrades.map { it.character })
        // Sock had two rescues before, so this third rescue raises its rarity to Rare.
        assertEquals(Rarity.Rare, r.codexUpgrades.single().rarity)
        assertEquals("star1", r.glyph?.id)
        val h = repo.household.value
        assertEquals("arjun", h.glyphs.first().earnedBy)
        assertEquals("arjun", h.stamps.first { it.id == "s_rescue" }.by)
        assertEquals(h.todayDate, h.history.single().day)
    }

    @Test fun stampIsEarnedOnceAndTheNextStarGoesToTheNextKid() = runTest {
        val repo = LocalRepository(this)
        finishTidy(repo, "q_arjun_room")
        val first = repo.household.value.stamps.first { it.id == "s_rescue" }
        finishTidy(repo, "q_meera_room")
        val h = repo.household.value
        assertEquals(first, h.stamps.first { it.id == "s_rescue" })
        // The first two stars go to the two kids in the order they finished; the third has not
        // been earned yet.
        assertEquals(listOf("arjun", "meera", null), h.glyphs.take(3).map { it.earnedBy })
        assertEquals("arjun", h.codex.first { it.character == "sock" }.firstBy)     // first rescuer kept
    }

    @Test fun closeQuestRemovesOnlyADoneQuest() = runTest {
        val repo = LocalRepository(this)
        repo.openQuest("q_meera_room")
        // Closing a quest that is open but not Done leaves it in place.
        repo.closeQuest("q_meera_room")
        assertTrue(repo.household.value.quests.any { it.id == "q_meera_room" })
        finishTidy(repo, "q_meera_room")
        repo.closeQuest("q_meera_room")
        assertFalse(repo.household.value.quests.any { it.id == "q_meera_room" })
    }

    // ── Raid ──

    @Test fun comboBreaksAtATwentySecondGap() {
        val boss = HouseholdSeed.bosses.first()
        val hits = listOf(0L, 30_000L, 40_000L).map { Hit("arjun", "sock", 10, false, it) }
        // The gap from 0 to 30 s is over 20 s and breaks the combo; the gap from 30 to 40 s is 10
        // s, so the combo is 2.
        assertEquals(2, Raid(boss, hits).combo)
        assertEquals(0, Raid(boss).combo)
    }

    @Test fun teamRewardIsPaidOnce() = runTest {
        val repo = LocalRepository(this)
        assertNull(repo.household.value.raid)
        defeatRaid(repo)
        val after = repo.household.value.kids.map { Triple(it.level, it.xp, it.coins) }
        assertEquals(listOf(Triple(2, 50, 200), Triple(2, 50, 200)), after)
        val raid = repo.household.value.raid!!
        // Sends the raid's existing hits again plus one new hit on the raid that is already
        // defeated; the kids' level, xp and coins must stay as they were.
        repo.applyArenaHits(raid.hits + Hit("meera", "dino", 50, false, System.currentTimeMillis()))
        assertEquals(after, repo.household.value.kids.map { Triple(it.level, it.xp, it.coins) })
    }
}
