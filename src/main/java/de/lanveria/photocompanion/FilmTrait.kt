/*
 * Holds one film trait as a label, a numeric level and a description.
 */
package de.lanveria.photocompanion

data class FilmTrait(val label: String, val level: Int, val description: String)
