/*
 * One sensor reading, with shutter time and EV100 derived on demand.
 */
package de.lanveria.photocompanion

internal data class SensorReading(
    val exposureNanos: Long,
    val iso: Int,
    val aperture: Double?,
    val apertureSource: String,
) {
    /**
     * For example, 8_000_000 ns gives 0.008 s.
     */
    val shutterSeconds: Double
        get() = exposureNanos / 1_000_000_000.0
    /**
     * This is null whenever the aperture is unknown.
     */
    val ev100: Double?
        get() = aperture?.let { ExposureMath.ev100(it, shutterSeconds, iso) }
}
