package app.rosetta.tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs MainActivity as its user does: started by its host with an optional debug `screen` extra,
 * on the household API at [apiUrl] (blank: LocalRepository), driven by remote keys, with time let
 * pass; reads back what the screen shows. A JUnit rule: the activity starts before each test.
 */
class AppDriver(private val screen: String? = null, private val apiUrl: () -> String = { "" }) : TestRule {
    lateinit var compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>
    val activity: MainActivity get() = compose.activity

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            System.setProperty("rosetta.apiUrl", apiUrl())
            // A TV starts out of touch mode, so D-pad focus works from the first key.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            screen?.let { intent.putExtra("screen", it) }
            compose = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(intent)) { rule ->
                var activity: MainActivity? = null
                rule.scenario.onActivity { activity = it }
                activity!!
            }
            compose.apply(base, description).evaluate()
        }
    }

    /** Lets [ms] of clock time pass: frames, animations, delays and the main looper's work run. */
    fun idle(ms: Long = 500) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 100)
            compose.mainClock.advanceTimeBy(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        }
        compose.waitForIdle()
    }

    /** Presses and releases each key, as the remote does, letting the screen settle after each. */
    fun press(vararg codes: Int) {
        for (code in codes) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            idle(600)
        }
    }

    /** Moves D-pad focus to the control showing [text] and presses OK (DPAD_CENTER) on it. */
    fun select(text: String) {
        compose.onAllNodes(hasText(text, substring = true) and SemanticsMatcher.keyIsDefined(SemanticsActions.RequestFocus))
            .onFirst().performSemanticsAction(SemanticsActions.RequestFocus)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    private fun root(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /** Every text on screen, in layout order. */
    fun texts(): List<String> = root(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(false)
        .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun shows(text: String) = texts().any { text in it }

    /** The screen as drawn. */
    fun bitmap(): Bitmap {
        val v = activity.window.decorView
        return Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    }

    /** How many of the screen's pixels are exactly [argb]. */
    fun pixels(argb: Long): Int = bitmap().let { b ->
        IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }.count { it == argb.toInt() }
    }

    /** Saves the screen as a PNG. */
    fun snapshot(file: File) {
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
