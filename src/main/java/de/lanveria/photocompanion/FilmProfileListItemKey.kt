package de.lanveria.photocompanion

/** Maps a lazy list index to the key of the item at that index. */
class FilmProfileListItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Indexes outside the items list throw; key results should be unique per item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
