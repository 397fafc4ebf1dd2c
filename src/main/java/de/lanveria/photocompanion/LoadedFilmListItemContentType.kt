/*
 * Turns a per-film content-type function into an index-based one by looking up the film in items.
 */
package de.lanveria.photocompanion

class LoadedFilmListItemContentType(
    private val contentType: Function1<LoadedFilm, Any?>,
    private val items: List<LoadedFilm>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
