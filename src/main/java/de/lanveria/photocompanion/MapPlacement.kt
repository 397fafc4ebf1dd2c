/*
 * Distinguishes two placement kinds, MOTIF and CAMERA, with no attached data.
 */
package de.lanveria.photocompanion

internal enum class MapPlacement {
    MOTIF,
    CAMERA
}
