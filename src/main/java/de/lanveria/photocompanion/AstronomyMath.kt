package de.lanveria.photocompanion

/**
 * Wraps any angle into [0, 360).
 */
fun normalizeAzimuth(degrees: Double): Double = ((degrees % 360.0) + 360.0) % 360.0
