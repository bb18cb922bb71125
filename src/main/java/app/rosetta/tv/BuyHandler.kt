package app.rosetta.tv

import app.rosetta.tv.data.RosettaRepository

/** Buys an item for a member through the repository. */
internal class BuyHandler(private val repository: RosettaRepository) : (String, String) -> Boolean {
    /**
     * Returns the repository's result unchanged; no checks are added at this layer.
     */
    override fun invoke(memberId: String, itemId: String): Boolean =
        repository.buy(memberId, itemId)
}
