/*
 * Turns a per-spot content-type function into an index lookup over search results.
 */
package de.lanveria.photocompanion

class SpotSearchSpotItemContentType(
  private val contentType: (item: PhotoSpot) -> Any?,
  private val items: List<PhotoSpot>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
