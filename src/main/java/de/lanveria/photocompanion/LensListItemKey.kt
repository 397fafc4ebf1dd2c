package de.lanveria.photocompanion

// Maps an item index of the lens list to its key.
class LensListItemKey(
    private val key: Function1<LensProfile, Any>,
    private val items: List<LensProfile>
) : Function1<Int, Any> {
    /**
     * Returns the key of the lens at that index; the index must be valid.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
