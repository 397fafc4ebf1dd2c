/*
 * Landscape or portrait orientation, each with a German display label.
 */
package de.lanveria.photocompanion

enum class ImageOrientation(val label: String) { LANDSCAPE("Querformat"), PORTRAIT("Hochformat") }
