/*
 * Project stages with German labels, restored from their stored enum names.
 */
package de.lanveria.photocompanion

enum class ProjectStatus(
    val label: String,
) {
    PLANNED("Geplant"),
    PREPARING("In Vorbereitung"),
    ON_THE_WAY("Unterwegs"),
    COMPLETED("Abgeschlossen"),
    ;

    companion object {
        fun parse(
            value: String,
        ): ProjectStatus {
            // Only an exact name match counts, so unknown text, labels included, falls back to
            // PLANNED.
            return entries.firstOrNull { status -> status.name == value } ?: PLANNED
        }
    }
}
