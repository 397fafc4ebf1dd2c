/*
 * Lists the two camera kinds, each paired with its display label string.
 */
package de.lanveria.photocompanion

enum class CameraKind(val label: String) {
    DIGITAL("Digitalkamera"),
    ANALOG("Analogkamera")
}
