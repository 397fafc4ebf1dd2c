/*
 * Four gear page choices, each with a German display title.
 */
package de.lanveria.photocompanion

enum class GearPage(val title: String) { CAMERAS("Kameras"), LENSES("Objektive"), FILM("Filme"), ACCESSORIES("Zubehör") }
