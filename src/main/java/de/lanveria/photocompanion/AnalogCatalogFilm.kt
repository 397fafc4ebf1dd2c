/*
 * Immutable catalog entry for one film stock, with its descriptive texts, traits and an image
 * value.
 */
package de.lanveria.photocompanion

internal data class AnalogCatalogFilm(
    val id: String,
    val manufacturer: String,
    val name: String,
    val type: CatalogFilmType,
    val sensitivityLabel: String,
    val image: Int,
    val uses: String,
    val character: String,
    val analogTip: String,
    val traits: List<FilmTrait>,
) {
    /**
     * Joins manufacturer and name with a space, so "A" and "B" give "A B".
     */
    val title: String get() = "$manufacturer $name"
}
