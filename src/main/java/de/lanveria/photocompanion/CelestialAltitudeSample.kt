/*
 * Sun and moon altitudes recorded for a single minute-of-day value.
 */
package de.lanveria.photocompanion

data class CelestialAltitudeSample(
    val minuteOfDay: Int,
    val sunAltitude: Double,
    val moonAltitude: Double,
)
