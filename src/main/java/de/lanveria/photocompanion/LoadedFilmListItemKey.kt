/*
 * Turns a per-film key function into an index lookup; an index outside items throws.
 */
package de.lanveria.photocompanion

class LoadedFilmListItemKey(
    private val key: Function1<LoadedFilm, Any>,
    private val items: List<LoadedFilm>,
) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
