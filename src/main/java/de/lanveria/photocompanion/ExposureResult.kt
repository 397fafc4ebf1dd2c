/*
 * Holds one solved exposure; deviationEv is the stop gap left by snapping, positive meaning more
 * light.
 */
package de.lanveria.photocompanion

data class ExposureResult(val aperture: Double, val shutterSeconds: Double, val iso: Int, val deviationEv: Double = 0.0)
