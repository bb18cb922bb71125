package app.rosetta.tv

import app.rosetta.tv.data.RosettaRepository

/** Requests TV time through the repository. */
internal class RequestTvTimeHandler(private val repository: RosettaRepository) : () -> Unit {
    /**
     * A plain forward; every invocation reaches the repository, including repeated presses.
     */
    override fun invoke() = repository.requestTvTime()
}
