/*
 * Maps a list index to its project's content type by indexing items, so an out-of-range index
 * throws.
 */
package de.lanveria.photocompanion

class ProjectListItemContentType(
    private val contentType: Function1<PhotoProject, Any?>,
    private val items: List<PhotoProject>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
