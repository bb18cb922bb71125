package app.rosetta.tv

import app.rosetta.householdapi.HouseholdServer
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): MainActivity under Robolectric on a 1920x1080 TV. Optional
 * -Dscreen=<debug screen>; waits out the intro, saves target/start.png and prints the visible text.
 * Runs on the household API stand-in unless -Drosetta.apiUrl names a server; blank runs on LocalRepository.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class Start {
    private val server = HouseholdServer()
    @get:Rule val app = AppDriver(System.getProperty("screen")?.ifBlank { null },
        apiUrl = { System.getProperty("rosetta.apiUrl") ?: server.start() })

    @After fun stop() = server.stop()

    @Test
    fun start() {
        app.idle(System.getProperty("waitMs")?.toLongOrNull() ?: 8_000)
        app.snapshot(File("target/start.png"))
        println("---- visible text ----")
        app.texts().forEach(::println)
    }
}
