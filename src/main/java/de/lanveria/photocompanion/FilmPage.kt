/*
 * Two film page choices, each with a German display title.
 */
package de.lanveria.photocompanion

enum class FilmPage(val title: String) { PROFILES("Filmprofile"), LOADED("In einer Kamera") }
