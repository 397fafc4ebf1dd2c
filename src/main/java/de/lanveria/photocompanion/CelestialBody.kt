/*
 * Identifies which body, sun or moon, a value or drawing refers to.
 */
package de.lanveria.photocompanion

enum class CelestialBody {
    SUN,
    MOON,
}
