/*
 * Pairs each capture mode with its display label.
 */
package de.lanveria.photocompanion

enum class CaptureMode(val label: String) { DIGITAL("Digital"), ANALOG("Analog") }
