/*
 * Turns an item content-type function into one keyed by chip index.
 */
package de.lanveria.photocompanion

class AtlasCategoryChipContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
