/*
 * Turns a per-spot content-type function into an index lookup over a fixed spot list.
 */
package de.lanveria.photocompanion

class SpotArchiveItemContentType(
    private val contentType: (PhotoSpot) -> Any?,
    private val items: List<PhotoSpot>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
