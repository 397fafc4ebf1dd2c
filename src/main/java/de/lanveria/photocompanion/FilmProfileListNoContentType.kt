package de.lanveria.photocompanion

/** Default content type for lazy list items: none. */
object FilmProfileListNoContentType : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
