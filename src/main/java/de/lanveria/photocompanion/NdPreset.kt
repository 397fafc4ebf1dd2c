/*
 * Describes an ND filter preset; detail combines formatted stops and optical density into one
 * line.
 */
package de.lanveria.photocompanion

internal data class NdPreset(val label: String, val stops: Double, val density: Double) {
    val detail: String get() = "${formatFilterNumber(stops)} Stufen · OD ${formatFilterNumber(density)}"
}
