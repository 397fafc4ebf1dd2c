/*
 * Adapts a per-photo key function to the index-based key a lazy list asks for.
 */
package de.lanveria.photocompanion

/** `{ idx -> key(items[idx]) }` */
class PhotoGalleryItemKey(
    private val key: (PhotoSpotImage) -> Any,
    private val items: List<PhotoSpotImage>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
