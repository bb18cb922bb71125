package app.rosetta.tv

import app.rosetta.tv.data.RosettaRepository

/** Dev/QA: triggers a single raid hit. */
internal class DevRaidHitHandler(private val repository: RosettaRepository) : () -> Unit {
    /**
     * A plain forward, so this handler keeps no state between hits.
     */
    override fun invoke() = repository.devRaidHit()
}
