/*
 * Immutable three-component vector of doubles whose operators and helpers each return a new
 * instance, serving as the axis type for the camera and orientation data.
 */
package de.lanveria.photocompanion

import kotlin.math.sqrt

internal data class ArVector3(
    val x: Double,
    val y: Double,
    val z: Double
) {
    operator fun plus(other: ArVector3) = ArVector3(x + other.x, y + other.y, z + other.z)
    operator fun minus(other: ArVector3) = ArVector3(x - other.x, y - other.y, z - other.z)
    operator fun times(scale: Double) = ArVector3(x * scale, y * scale, z * scale)
    fun dot(other: ArVector3) = x * other.x + y * other.y + z * other.z
    /**
     * Standard cross product, perpendicular to both inputs, e.g. (1,0,0) cross (0,1,0) gives
     * (0,0,1).
     */
    fun cross(other: ArVector3) = ArVector3(
        y * other.z - z * other.y,
        z * other.x - x * other.z,
        x * other.y - y * other.x
    )
    fun normalized(): ArVector3 {
        // Length is the square root of the self dot product, e.g. (3,0,4) has length 5 and
        // normalizes to (0.6,0,0.8).
        val length = sqrt(dot(this))
        // Near-zero vectors are returned unchanged to avoid dividing by zero
        return if (length > 1e-9) this * (1.0 / length) else this
    }
}
