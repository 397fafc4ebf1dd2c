/*
 * Bundles a latitude and longitude, azimuth and tilt angles in degrees, and a local date and time.
 */
package de.lanveria.photocompanion

import java.time.LocalDate
import java.time.LocalTime

data class ArCameraPose(
    val latitude: Double,
    val longitude: Double,
    val azimuthDegrees: Double,
    val tiltDegrees: Double,
    val date: LocalDate,
    val time: LocalTime
)
