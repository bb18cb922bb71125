package app.rosetta.tv

import app.rosetta.tv.data.RosettaRepository

/** Equips an item for a member (or clears it, with null) through the repository. */
internal class EquipHandler(private val repository: RosettaRepository) : (String, String?) -> Unit {
    /**
     * Forwards both arguments unchanged; a null itemId reaches the repository as is.
     */
    override fun invoke(memberId: String, itemId: String?) =
        repository.equip(memberId, itemId)
}
