/*
 * Groups a photo project with its camera, lens, film and loaded film, each possibly null.
 */
package de.lanveria.photocompanion

data class PhotoProjectContext(
  val project: PhotoProject,
  val camera: CameraProfile?,
  val lens: LensProfile?,
  val film: FilmProfile?,
  val loadedFilm: LoadedFilm?,
)
