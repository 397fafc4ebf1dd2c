package de.lanveria.photocompanion

/**
 * Content type lookup by index; an out-of-range index throws.
 */
class FeaturedMotifRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
