/*
 * Adapts a per-item content-type function to the index-based form a lazy list asks for.
 */
package de.lanveria.photocompanion

/** `{ idx -> contentType(items[idx]) }` */
class PhotoGalleryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<PhotoSpotImage>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
