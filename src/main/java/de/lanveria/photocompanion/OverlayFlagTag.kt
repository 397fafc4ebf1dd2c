/*
 * Holds the same marker fields as OverlayFlagItem except the coordinates, and locationDot has no
 * default here.
 */
package de.lanveria.photocompanion

internal data class OverlayFlagTag(
    val id: String,
    val status: SpotStatus?,
    val label: String,
    val locationDot: Boolean,
)
