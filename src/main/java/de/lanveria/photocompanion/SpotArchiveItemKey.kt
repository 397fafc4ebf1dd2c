/*
 * Turns a per-spot key function into an index lookup over spots.
 */
package de.lanveria.photocompanion

class SpotArchiveItemKey(
    private val key: (PhotoSpot) -> Any,
    private val items: List<PhotoSpot>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
