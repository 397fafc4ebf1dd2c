/*
 * Turns an item content-type function into one keyed by list index.
 */
package de.lanveria.photocompanion

class AtlasCatalogRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
