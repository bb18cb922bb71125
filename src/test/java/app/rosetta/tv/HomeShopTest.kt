/*
 * Drives MainActivity on LocalRepository from the Home screen, mixing key presses and selections
 * with direct repository calls: the dev hooks stand in for the phone and the raid, and cloud
 * applies changes the way a poll would. finishTidy and direct openQuest, devPhoneUpload and
 * closeQuest calls put quests into known stages before a screen is opened and read. Assertions
 * mostly go through assertShows on the screen's texts, with checks on the household where a screen
 * cannot show the state; the parents test draws the window into a bitmap and decodes its QR code.
 */
package app.rosetta.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import app.rosetta.tv.data.CoachNotes
import app.rosetta.tv.data.Habit
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.LocalRepository
import app.rosetta.tv.data.WishItem
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Home's board and buttons, the shop, squad, passport, growth and parents screens, run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class HomeShopTest {
    /**
     * Blank API URL, so the activity runs on LocalRepository, which the cast below relies on.
     */
    @get:Rule val app = AppDriver("home")
    private val repo get() = app.activity.repo as LocalRepository
    private val h get() = repo.household.value

    /** The kid's phone sends the three photos of a tidy quest (before, partial, all home); TV closes it. */
    private fun finishTidy(id: String, close: Boolean = true) {
        // Each upload gets 4 s of app time so the quest can move to its next stage before the next
        // photo arrives.
        repo.openQuest(id)
        repeat(3) { repo.devPhoneUpload(id); app.idle(4_000) }
        if (close) repo.closeQuest(id)
        app.idle()
    }

    /** What the household API would send: applied as the cloud path does. */
    private fun cloud(f: (Household) -> Household) { repo.applyRemote(f); app.idle() }

    /**
     * On failure the message lists every text on screen.
     */
    private fun assertShows(vararg texts: String) {
        for (t in texts) assertTrue("'$t' in ${app.texts()}", app.shows(t))
    }

    /**
     * Once the balcony quest is a must-do it must list above the homework; the room quest, tidied
     * but not closed, sits with the photo-needing rows, and every Done row comes after the last of
     * them. Moving focus up swaps which room's pin is shown.
     */
    @Test fun boardListsOpenMustDosFirstAndFocusZoomsToTheRoom() {
        cloud { s -> s.copy(quests = s.quests.map { if (it.id == "q_balcony") it.copy(mustDo = true) else it }) }
        finishTidy("q_arjun_room", close = false)
        assertShows("✏️ Fractions homework")                      // the focused row's pin is lit over its room
        app.press(KeyEvent.KEYCODE_DPAD_UP)
        assertShows("🪴 Water the balcony garden")
        assertFalse(app.shows("✏️ Fractions homework"))
        repeat(6) { app.press(KeyEvent.KEYCODE_DPAD_DOWN) }       // scroll the board to its end
        val t = app.texts()
        assertTrue(t.indexOf("Water the balcony garden") in 0 until t.indexOf("Fractions homework"))
        assertTrue(t.indexOf("✓ Done") > t.indexOfLast { it == "📷 Needs a photo" })
    }

    /**
     * Each pair is the control to select and the heading its screen shows; BACK from each must
     * land on Home.
     */
    @Test fun buttonsAndCardsOpenTheirScreensAndBackReturnsHome() {
        for ((control, shown) in listOf(
            "Family Goal" to "THE FAMILY GOAL", "Treasure" to "THE SHOP", "Squad" to "THE SQUAD",
            "Streaks" to "PASSPORT & STREAKS", "Progress" to "How Arjun is doing",
            "Meera" to "How Meera is doing", "Parents" to "FOR MOM AND DAD",
        )) {
            app.select(control)
            assertShows(shown)
            app.press(KeyEvent.KEYCODE_BACK)
            assertShows("QUEST BOARD")
        }
    }

    /**
     * The hat costs 60 (200 to 140). Selecting it again takes it off and a third select puts it
     * back on without paying; the popcorn machine is refused at 140 and adds no decor; the lights
     * cost 80 (140 to 60) and a second purchase is refused. Arjun's wish shows the amount still to
     * go, while Meera's appears only in her shop.
     */
    @Test fun shopBuysEquipsRefusesAndShowsTheWishList() {
        repo.startRaid()
        while (h.raid?.defeated == false) repo.devRaidHit()      // the team reward: 200 coins each
        cloud { it.copy(wishlist = listOf(WishItem("w1", "arjun", "Lego set", 500.0, "saving"),
            WishItem("w2", "meera", "Paint box", 300.0, "requested"))) }
        app.select("Treasure")
        assertShows("200 coins", "🎁 Lego set", "₹500 more to go")
        assertFalse(app.shows("Paint box"))
        app.select("Explorer hat")
        assertShows("Arjun bought the Explorer hat!", "140 coins")
        h.kid("arjun").let { assertEquals(Triple("hat", "arjun_hat", true), Triple(it.equipped, it.avatar, "hat" in it.owned)) }
        app.select("Explorer hat")
        assertShows("Took off the Explorer hat")
        assertEquals(null to "arjun", h.kid("arjun").let { it.equipped to it.avatar })
        app.select("Explorer hat")
        assertShows("Arjun is wearing the Explorer hat!", "140 coins")
        app.select("Popcorn machine")
        assertShows("Not enough coins yet. Finish a task!", "140 coins")
        assertTrue(h.decor.isEmpty())
        app.select("Fairy lights")
        assertShows("Arjun added the Fairy lights to the house!", "60 coins")
        app.select("Fairy lights")
        assertShows("The Fairy lights is already on the house", "60 coins")
        assertEquals(setOf("lights"), h.decor)
        app.select("Meera")
        assertShows("OUTFITS FOR MEERA", "Paper crown", "200 coins", "🎁 Paint box", "Asked Mom & Dad. Waiting for a yes")
        assertFalse(app.shows("Explorer hat") || app.shows("Lego set"))
        app.press(KeyEvent.KEYCODE_BACK)
        // The last idle lets the return to Home finish before the test ends.
        app.idle(1_000)
    }

    /**
     * After one tidy the sock is the only discovered entry at one rescue, next rarity at 3; right
     * moves to the next card, and down then right reaches an undiscovered one.
     */
    @Test fun squadShowsRarityRescuesAndTheFocusedDetail() {
        finishTidy("q_arjun_room")                                  // five Lost Things brought home
        app.select("Squad")
        assertShows("THE SQUAD", "COMMON", "×1 rescued", "UNDISCOVERED", "Not yet found",
            "The Lonely Sock", "RESCUES 1 · NEXT RARITY AT 3", "First found by Arjun")
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertShows("Fierce on the rug, shy in the toy box. Roars only at bedtime.")
        app.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertShows("Undiscovered", "Somewhere in the house, something is waiting to be found.")
    }

    /**
     * The stamp line is built from the date the repository recorded, upper-cased with the kid's
     * name, so the test reads it back instead of fixing it.
     */
    @Test fun passportDatesEarnedStampsWithTheKidAndListsTodayAndStreaks() {
        finishTidy("q_arjun_room")
        app.select("Streaks")
        val stamp = h.stamps.first { it.id == "s_rescue" }
        assertShows("ROOM RESCUER", "${stamp.earnedOn} · ARJUN".uppercase(), "NOT YET EARNED", "Tidy your room",
            "🔥 1 day in a row", "Start a streak today")
        assertFalse(app.shows("Nothing finished yet today."))
    }

    /**
     * The homework is opened, photographed and answered with each practice's stored answer before
     * closing; growth then shows 4 of 6 answers as 66%, so the share is rounded down.
     */
    @Test fun growthShowsTheKidsHeroStatsCalendarHomeworkAndCoachNotes() {
        repo.openQuest("q_arjun_homework")
        repo.devPhoneUpload("q_arjun_homework")
        app.idle(6_000)
        h.quest("q_arjun_homework").practice.forEach { repo.answerPractice("q_arjun_homework", it.id, it.answer) }
        app.idle(2_000)
        repo.closeQuest("q_arjun_homework")
        cloud { it.copy(coach = mapOf("arjun" to CoachNotes("Fractions are clicking", listOf("Ask him to explain halves."))),
            habits = listOf(Habit("bed", "Make the bed", "🛏️", listOf("arjun"), "none", 5, 10.0, mapOf("arjun" to 3)))) }
        app.select("Progress")
        assertShows("How Arjun is doing", "Level 1 · 80 of 100 XP", "🔥 1 day in a row", "on 1 of 7 days", "66%",
            "4 of 6 answers", "🛏️ Make the bed", "🔥 3", "📘 Homework", "Fractions Practice", "  4/6",
            "Fractions are clicking", "Ask him to explain halves.")
        // The pattern takes a single weekday letter or a full weekday name; fourteen matches means
        // one label under each day.
        assertEquals(14, app.texts().count { it.matches(Regex("[MTWFS]([a-z]*day)?")) })   // a weekday under each of 14 days
        app.select("Meera")
        assertShows("How Meera is doing", "Nothing checked yet. Snap a worksheet from the phone and it shows up here.")
    }

    @Test fun parentsShowsTheParentPageQrAndCodeAndSeeProgressOpensGrowth() {
        app.select("Parents")
        val url = RosettaConfig.parentUrl("R4KX")!!
        assertShows("FAMILY CODE", "R4KX", url.removePrefix("https://"))
        val v = app.activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        assertEquals(url, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text)
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)                     // focus starts on See Progress
        assertShows("How Arjun is doing")
    }
}
