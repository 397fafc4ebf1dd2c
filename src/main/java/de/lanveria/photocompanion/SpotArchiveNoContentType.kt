/*
 * Content-type function that ignores its argument and always returns null.
 */
package de.lanveria.photocompanion

object SpotArchiveNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
