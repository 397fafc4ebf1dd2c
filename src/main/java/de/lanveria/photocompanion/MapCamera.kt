/*
 * Holds a map view position as latitude, longitude and zoom level.
 */
package de.lanveria.photocompanion

data class MapCamera(val latitude: Double, val longitude: Double, val zoom: Double)
