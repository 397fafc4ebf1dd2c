package de.lanveria.photocompanion

/** Maps a lazy list index to the content type of the item at that index. */
class FilmProfileListItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Same index rule as the key mapper: items[index] must exist.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
