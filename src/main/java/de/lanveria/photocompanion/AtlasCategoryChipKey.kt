/*
 * Turns an item key function into one keyed by chip index.
 */
package de.lanveria.photocompanion

class AtlasCategoryChipKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
