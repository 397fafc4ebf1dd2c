package de.lanveria.photocompanion

/** A wrapper around a function that maps an index of a list to the key of the item of this list at that index. */
class SpotSearchPlaceItemKey(
  private val key: (item: PlaceResult) -> Any,
  private val items: List<PlaceResult>
) : (Int) -> Any {
  /**
   * Index must lie within items; an index past the end throws instead of yielding a key.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
