/*
 * A content-type function that ignores its item and always returns null.
 */
package de.lanveria.photocompanion

object AtlasCategoryChipNoContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
