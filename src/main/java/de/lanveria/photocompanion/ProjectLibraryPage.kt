/*
 * Names the library's three pages, each with its German display title.
 */
package de.lanveria.photocompanion

internal enum class ProjectLibraryPage(val title: String) {
    SPOTS("Fotospots"),
    PROJECTS("Projekte"),
    GEAR("Ausr\u00fcstung"),
}
