/*
 * Describes one sky object: its names, classification, equatorial position and display text.
 */
package de.lanveria.photocompanion

/**
 * Right ascension is in hours and declination in degrees; magnitude, distance and imageUrl may be
 * null.
 */
data class AstroTarget(
    val id: String,
    val name: String,
    val aliases: List<String>,
    val category: String,
    val type: String,
    val constellation: String,
    val raHours: Double,
    val decDegrees: Double,
    val magnitude: Double?,
    val size: String,
    val distance: String?,
    val description: String,
    val source: String,
    val imageUrl: String?,
)
