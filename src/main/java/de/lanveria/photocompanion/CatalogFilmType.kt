/*
 * Film catalog categories, each with a full heading label and a shorter variant.
 */
package de.lanveria.photocompanion

internal enum class CatalogFilmType(
    val label: String,
    val shortLabel: String,
) {
    COLOR_NEGATIVE("Farbnegativfilme", "Farbnegativ"),
    BLACK_AND_WHITE("Schwarzweißfilme", "Schwarzweiß"),
    SLIDE("Diafilme", "Diafilm"),
}
