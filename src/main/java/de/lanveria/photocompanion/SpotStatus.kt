/*
 * Defines three spot states, each with a German label and a packed ARGB colour.
 */
package de.lanveria.photocompanion

enum class SpotStatus(val label: String, val hexColor: Long) {
    PLANNED("Geplant", 0xFFE45B55L), UNSURE("Unsicher", 0xFFE6B84FL), VISITED("Besucht", 0xFF61A875L);

    companion object {
        /**
         * Null or unrecognised stored names fall back to PLANNED rather than failing.
         */
        fun fromStorage(value: String?) = entries.firstOrNull { it.name == value } ?: PLANNED
    }
}
