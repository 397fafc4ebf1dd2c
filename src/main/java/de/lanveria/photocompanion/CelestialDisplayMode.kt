/*
 * Selects whether the overlay draws the sun, the moon or both, each with a display title.
 */
package de.lanveria.photocompanion

enum class CelestialDisplayMode(val title: String) {
    SUN("Sonne"),
    MOON("Mond"),
    BOTH("Beide"),
}
