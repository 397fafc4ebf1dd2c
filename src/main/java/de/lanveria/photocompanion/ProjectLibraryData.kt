/*
 * Holds the project library's lists of projects, gear, films and accessories as one immutable
 * value.
 */
package de.lanveria.photocompanion

data class ProjectLibraryData(
    val projects: List<PhotoProject>,
    val cameras: List<CameraProfile>,
    val lenses: List<LensProfile>,
    val films: List<FilmProfile>,
    val loadedFilms: List<LoadedFilm>,
    val accessories: List<PhotoAccessory>,
)
