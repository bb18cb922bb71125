/*
 * Tests ArenaLauncher in both directions: building the intent that starts the arena from a
 * household, and reading the arena's result intent, whose "raid" extra holds a JSON payload, back
 * into quiz answers and hits. Each test feeds hand-written JSON through the small result helper
 * and checks the parsed values, the defaults used for absent keys, and null for every malformed or
 * off-mode payload.
 */
package app.rosetta.tv

import android.content.Intent
import app.rosetta.tv.data.HouseholdSeed
import app.rosetta.tv.data.QuizAnswer
import app.rosetta.tv.data.Raid
import app.rosetta.tv.ui.raid.ArenaLauncher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ArenaLauncher's payloads and its reading of the arena's results. */
@RunWith(RobolectricTestRunner::class)
class ArenaTest {
    /**
     * Wraps a JSON string in the "raid" extra, where both readers look for the arena's results.
     */
    private fun result(payload: String) = Intent().putExtra("raid", payload)

    /**
     * A household with no raid yields no intent; once a raid against the first boss is set, the
     * intent names the fallback player activity and its payload lists each kid with "avatar_"
     * prefixed to the avatar.
     */
    @Test fun withoutTheArenaTheLaunchFallsBackToItsUnityActivity() {
        val context = RuntimeEnvironment.getApplication()
        val h = HouseholdSeed.initial()
        assertNull(ArenaLauncher.intent(context, h))
        val intent = ArenaLauncher.intent(context, h.copy(raid = Raid(HouseholdSeed.bosses.first())))!!
        assertEquals("com.unity3d.player.UnityPlayerGameActivity", intent.component!!.className)
        val kids = JSONObject(intent.getStringExtra("raid")!!).getJSONArray("kids")
        assertEquals("avatar_" + h.kids[0].avatar, kids.getJSONObject(0).getString("avatar"))
    }

    /**
     * The second answer has no "correct" key and is read as false; a null intent, an intent
     * without the extra, broken JSON, a "raid" mode and a quiz with no answers array must all give
     * null.
     */
    @Test fun quizAnswersAreReadOnlyFromAWellFormedQuizRound() {
        assertEquals(
            listOf(QuizAnswer("z1", "meera", 3, true), QuizAnswer("z2", "arjun", 1, false)),
            ArenaLauncher.quizAnswers(result("""{"mode":"quiz","answers":[
                {"questionId":"z1","kidId":"meera","choice":3,"correct":true},{"questionId":"z2","kidId":"arjun","choice":1}]}""")),
        )
        for (bad in listOf(null, Intent(), result("{not json"), result("""{"mode":"raid","answers":[]}"""), result("""{"mode":"quiz"}"""))) {
            assertNull(ArenaLauncher.quizAnswers(bad))
        }
    }

    /**
     * The hit without "thing" defaults to "sock" and the one without "crit" to false; timestamps
     * rise in list order, are earlier than the check and start no more than two seconds before the
     * test.
     */
    @Test fun hitsKeepTheirOrderAndDefaults() {
        val before = System.currentTimeMillis()
        val hits = ArenaLauncher.hits(result("""{"hits":[{"kidId":"arjun","damage":90,"crit":true},{"kidId":"meera","thing":"dino","damage":70}]}"""))!!
        assertEquals(listOf("sock", "dino"), hits.map { it.thing })
        assertEquals(listOf(true, false), hits.map { it.crit })
        assertTrue(hits[0].atMs < hits[1].atMs && hits[1].atMs < System.currentTimeMillis() && hits[0].atMs >= before - 2_000)
        assertNull(ArenaLauncher.hits(result("{not json")))
        assertNull(ArenaLauncher.hits(result("""{"mode":"raid"}""")))
    }
}
