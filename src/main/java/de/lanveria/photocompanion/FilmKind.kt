/*
 * Three film types, each carrying a fixed German display label.
 */
package de.lanveria.photocompanion

enum class FilmKind(val label: String) { COLOR_NEGATIVE("Farbnegativ"), BLACK_AND_WHITE("Schwarzweiß"), SLIDE("Diafilm") }
