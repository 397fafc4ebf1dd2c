/*
 * Names a sensor format with its width and height.
 */
package de.lanveria.photocompanion

internal data class SensorPreset(
    val title: String,
    val width: Double,
    val height: Double,
)
