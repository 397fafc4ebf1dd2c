/*
 * Direction of a body; the overlay draws rays with negative altitude dashed.
 */
package de.lanveria.photocompanion

data class CelestialPosition(
    val azimuth: Double,
    val altitude: Double,
)
