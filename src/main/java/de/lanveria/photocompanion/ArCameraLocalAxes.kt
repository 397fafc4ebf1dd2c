/*
 * Groups a camera's right, down and forward axes, which default to positive x, positive y and
 * negative z.
 */
package de.lanveria.photocompanion

internal data class ArCameraLocalAxes(
    val right: ArVector3 = ArVector3(1.0, 0.0, 0.0),
    val down: ArVector3 = ArVector3(0.0, 1.0, 0.0),
    val forward: ArVector3 = ArVector3(0.0, 0.0, -1.0)
)
