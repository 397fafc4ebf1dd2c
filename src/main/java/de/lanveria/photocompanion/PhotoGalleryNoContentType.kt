package de.lanveria.photocompanion

/**
 * Default `contentType = { null }` of the gallery items in PhotoGallerySection.
 */
object PhotoGalleryNoContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item gives all thumbnails one shared content type, so the list may
     * reuse any slot for any image.
     */
    override fun invoke(item: Any?): Nothing? = null
}
