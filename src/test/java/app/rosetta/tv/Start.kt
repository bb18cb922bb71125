package app.rosetta.tv

import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): MainActivity under Robolectric on a 1920x1080 TV. Optional
 * -Dscreen=<debug screen>; waits out the intro, saves target/start.png and prints the visible text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class Start {
    @get:Rule val app = AppDriver(System.getProperty("screen")?.ifBlank { null })

    @Test
    fun start() {
        app.idle(System.getProperty("waitMs")?.toLongOrNull() ?: 8_000)
        app.snapshot(File("target/start.png"))
        println("---- visible text ----")
        app.texts().forEach(::println)
    }
}
