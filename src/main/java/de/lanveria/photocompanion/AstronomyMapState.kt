/*
 * Bundles one sky-map snapshot: observer location, local date, time and zone, display mode, sun
 * and moon positions, and daily data.
 */
package de.lanveria.photocompanion

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * The camera azimuth and field-of-view angles default to null, so callers may omit them.
 */
data class AstronomyMapState(
    val latitude: Double,
    val longitude: Double,
    val date: LocalDate,
    val time: LocalTime,
    val zone: ZoneId,
    val mode: CelestialDisplayMode,
    val sun: CelestialPosition,
    val moon: CelestialPosition,
    val daily: DailyAstronomy,
    val projectName: String?,
    val cameraAzimuthDegrees: Double? = null,
    val horizontalFovDegrees: Double? = null,
    val verticalFovDegrees: Double? = null,
)
