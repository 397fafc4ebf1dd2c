/*
 * Pairs right, up and forward axes with a nullable heading, a tilt and a reliability flag.
 */
package de.lanveria.photocompanion

internal data class ArWorldOrientation(
    val right: ArVector3,
    val up: ArVector3,
    val forward: ArVector3,
    val heading: Double?,
    val tilt: Double,
    val reliable: Boolean
)
