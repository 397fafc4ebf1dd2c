/*
 * Turns an AstroTarget key function into one keyed by list index.
 */
package de.lanveria.photocompanion

class AtlasCatalogRowKey(
    private val key: (AstroTarget) -> Any,
    private val items: List<AstroTarget>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
