/*
 * Planner sections, each with a German display label and a symbol glyph.
 */
package de.lanveria.photocompanion

enum class PlannerSection(val label: String, val glyph: String) { MAP("Karte", "⌖"), SEARCH("Suche", "⌕"), SUN("Licht", "☼"), MOON("Mond", "☾"), SPOTS("Fotospots", "⚑"), CAMERA("Kamera", "◉") }
