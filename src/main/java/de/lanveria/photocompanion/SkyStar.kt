/*
 * Immutable record of one star: name, magnitude, constellation and its ra and dec values.
 */
package de.lanveria.photocompanion

internal data class SkyStar(
    val name: String,
    val ra: Double,
    val dec: Double,
    val magnitude: Double,
    val constellation: String,
)
