package app.rosetta.tv

import app.rosetta.tv.ui.home.WatchApp

/** Launches a linked app through the activity. */
internal class WatchHandler(private val activity: MainActivity) : (WatchApp) -> Unit {
    /**
     * Delegates entirely to the activity; this wrapper keeps no state of its own.
     */
    override fun invoke(watchApp: WatchApp) {
        activity.watch(watchApp)
    }
}
