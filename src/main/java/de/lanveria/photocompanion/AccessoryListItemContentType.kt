/*
 * Gives a lazy list the content type for an index by applying contentType to the accessory at that
 * position.
 */
package de.lanveria.photocompanion

class AccessoryListItemContentType(
    private val contentType: Function1<PhotoAccessory, Any?>,
    private val items: List<PhotoAccessory>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
