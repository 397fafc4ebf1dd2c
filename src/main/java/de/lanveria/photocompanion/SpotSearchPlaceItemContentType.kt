/*
 * Turns a per-place content-type function into an index lookup over a fixed place list.
 */
package de.lanveria.photocompanion

class SpotSearchPlaceItemContentType(
  private val contentType: (item: PlaceResult) -> Any?,
  private val items: List<PlaceResult>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
