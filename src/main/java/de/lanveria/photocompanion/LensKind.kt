/*
 * Prime or zoom lens kind, each with a German display label.
 */
package de.lanveria.photocompanion

enum class LensKind(val label: String) { PRIME("Festbrennweite"), ZOOM("Zoomobjektiv") }
