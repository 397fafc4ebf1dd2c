/*
 * Turns a per-zone key function into an index lookup over zone strings.
 */
package de.lanveria.photocompanion

class ZonePickerItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
