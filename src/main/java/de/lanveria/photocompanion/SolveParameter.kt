/*
 * Enumerates two parameters, aperture and shutter, each carrying a German display label.
 */
package de.lanveria.photocompanion

internal enum class SolveParameter(val label: String) {
    APERTURE("Blende"),
    SHUTTER("Zeit"),
}
