/*
 * Groups six orbital values in one type that is visible only inside its module.
 */
package de.lanveria.photocompanion

internal data class Orbit(
    val node: Double,
    val inclination: Double,
    val perihelion: Double,
    val a: Double,
    val eccentricity: Double,
    val meanAnomaly: Double,
)
