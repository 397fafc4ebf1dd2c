/*
 * A content-type function that returns null for every loaded film.
 */
package de.lanveria.photocompanion

object LoadedFilmListNoContentType : Function1<LoadedFilm, Nothing?> {
  override operator fun invoke(it: LoadedFilm): Nothing? = null
}
