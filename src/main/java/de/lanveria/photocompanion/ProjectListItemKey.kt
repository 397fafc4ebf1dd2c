/*
 * Turns a list index into the key of the project at that position in items.
 */
package de.lanveria.photocompanion

class ProjectListItemKey(
    private val key: Function1<PhotoProject, Any>,
    private val items: List<PhotoProject>,
) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
