package de.lanveria.photocompanion

/**
 * Key lookup by index; an out-of-range index throws.
 */
class FeaturedMotifRowKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
