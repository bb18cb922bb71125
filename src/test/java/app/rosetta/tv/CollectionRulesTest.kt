/*
 * Checks the rules behind the squad, shop and growth screens: codex rarity thresholds, decor owned
 * by the whole household, and the weekly and homework counts on a kid's growth page. The rarity
 * check uses CodexEntry directly; the decor check runs LocalRepository on the coroutine test
 * scope; the growth check feeds history into the running activity through applyRemote and reads
 * the screen.
 */
package app.rosetta.tv

import app.rosetta.tv.data.CodexEntry
import app.rosetta.tv.data.HistoryRow
import app.rosetta.tv.data.LocalRepository
import app.rosetta.tv.data.Rarity
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules under the squad, shop and growth screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class CollectionRulesTest {
    @get:Rule val app = AppDriver("tomas")                          // debug start: Arjun's growth page

    /**
     * Traced: 0 rescues is Common, next at 3, undiscovered; 2 is Common and discovered; 3 and 5
     * are Rare, next at 6; 6 and 11 are Epic, next at 12; at 12 and 20 it is Legendary and the
     * next mark equals the count.
     */
    @Test fun codexRarityRisesAtThreeSixAndTwelveRescues() {
        val seen = listOf(0, 2, 3, 5, 6, 11, 12, 20).map { n ->
            CodexEntry("sock", "", "", n, null).let { Triple(it.rarity, it.nextAt, it.discovered) }
        }
        assertEquals(listOf(Triple(Rarity.Common, 3, false), Triple(Rarity.Common, 3, true),
            Triple(Rarity.Rare, 6, true), Triple(Rarity.Rare, 6, true), Triple(Rarity.Epic, 12, true),
            Triple(Rarity.Epic, 12, true), Triple(Rarity.Legendary, 12, true), Triple(Rarity.Legendary, 20, true)), seen)
    }

    /**
     * Each kid starts from the raid's 200 coins; the kite costs the first buyer 40, leaving 160,
     * and the other kid's purchase is refused, leaving 200.
     */
    @Test fun decorIsTheHouseholdsSoAnotherKidCannotBuyItAgain() = runTest {
        val repo = LocalRepository(this)
        repo.startRaid()
        while (repo.household.value.raid?.defeated == false) repo.devRaidHit()    // 200 coins each
        assertTrue(repo.buy("arjun", "kite"))
        assertFalse(repo.buy("meera", "kite"))
        val h = repo.household.value
        assertEquals(setOf("kite"), h.decor)
        assertEquals(listOf(160 to "arjun", 200 to "meera"), h.kids.map { it.coins to it.avatar })
    }

    /**
     * Three of arjun's rows fall in today's week, on two different days; the older row is outside
     * it. Checked answers across all rows add up to 4 of 8, shown as 50%, and only this week's 5.0
     * counts as earned. Homework lists just the rows with a total, so Reading is left out.
     */
    @Test fun growthCountsThisWeeksTasksAndDaysAndAllCheckedHomework() {
        (app.activity.repo as LocalRepository).applyRemote { h -> h.copy(todayDate = "2026-03-10", history = listOf(
            HistoryRow("arjun", "tidy", "Tidy", "", "2026-03-10", 4, 10, 30, 5.0),
            HistoryRow("arjun", "study", "Sums", "", "2026-03-09", 3, 10, 30, 0.0, right = 3, total = 4),
            HistoryRow("arjun", "study", "Reading", "", "2026-03-09", 2, 10, 30, 0.0),         // nothing marked
            HistoryRow("arjun", "study", "Old sums", "", "2026-03-01", 1, 10, 30, 2.0, right = 1, total = 4),
            HistoryRow("meera", "tidy", "Tidy", "", "2026-03-10", 5, 10, 30, 9.0),
        )) }
        app.idle()
        val t = app.texts()
        assertEquals("3", t[t.indexOf("TASKS THIS WEEK") + 1])
        for (s in listOf("on 2 of 7 days", "50%", "4 of 8 answers", "₹5 earned this week")) assertTrue("$s in $t", s in t)
        assertEquals(listOf("Sums", "Old sums"), t.filter { it in setOf("Sums", "Old sums", "Reading") })
    }
}
