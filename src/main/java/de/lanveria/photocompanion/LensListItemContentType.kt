package de.lanveria.photocompanion

// Maps an item index of the lens list to its content type.
class LensListItemContentType(
    private val contentType: Function1<LensProfile, Any?>,
    private val items: List<LensProfile>
) : Function1<Int, Any?> {
    /**
     * Returns the content type of the lens at index; an index out of range throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
