/*
 * Pairs a place name with its latitude and longitude coordinates.
 */
package de.lanveria.photocompanion

data class PlaceResult(val name: String, val latitude: Double, val longitude: Double)
