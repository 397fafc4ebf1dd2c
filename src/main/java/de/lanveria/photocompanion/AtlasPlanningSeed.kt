/*
 * Bundles a local date, time, zone and coordinates into one value.
 */
package de.lanveria.photocompanion

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Coordinates are unchecked doubles; equality compares all five fields.
 */
data class AtlasPlanningSeed(
    val date: LocalDate,
    val time: LocalTime,
    val zone: ZoneId,
    val latitude: Double,
    val longitude: Double
)
