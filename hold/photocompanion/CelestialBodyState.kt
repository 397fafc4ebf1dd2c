/*
 * Pairs a celestial body with its current azimuth and altitude.
 */
package de.lanveria.photocompanion

data class CelestialBodyState(
    val body: CelestialBody,
    val position: CelestialPosition,
)
