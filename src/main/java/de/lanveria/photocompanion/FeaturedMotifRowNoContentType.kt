package de.lanveria.photocompanion

/**
 * Default content type for this list; always null for every item.
 */
object FeaturedMotifRowNoContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
