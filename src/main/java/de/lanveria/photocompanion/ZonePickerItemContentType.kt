/*
 * Turns a per-zone content-type function into an index lookup over zone id strings.
 */
package de.lanveria.photocompanion

class ZonePickerItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
