/*
 * Checks the cold start: the ROSETTA intro appears first, then the hub shows the family, both kids
 * and two quests.
 */
package app.rosetta.tv

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartTest {
    /**
     * No debug screen is passed, so the intro plays first.
     */
    @get:Rule val app = AppDriver()

    @Test
    fun introEndsInTheHubWithTheFamilyTheKidsAndTheBoard() {
        assertTrue(app.shows("ROSETTA"))
        app.idle(6_000)
        for (text in listOf("the Raos", "Arjun", "Meera", "Tidy your room", "Fractions homework")) {
            assertTrue("$text in ${app.texts()}", app.shows(text))
        }
    }
}
