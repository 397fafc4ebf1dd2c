/*
 * Map marker data with coordinates, a nullable status, a label and a location-dot flag that
 * defaults to off.
 */
package de.lanveria.photocompanion

internal data class OverlayFlagItem(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val status: SpotStatus?,
    val label: String,
    val locationDot: Boolean = false,
)
