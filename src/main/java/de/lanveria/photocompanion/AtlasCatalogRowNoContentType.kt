/*
 * A content-type function that ignores its item and always returns null.
 */
package de.lanveria.photocompanion

object AtlasCatalogRowNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
