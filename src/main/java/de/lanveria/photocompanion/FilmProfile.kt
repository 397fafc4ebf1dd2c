/*
 * Describes one film stock with its identity, timestamps and sync fields, plus a display title
 * built from it.
 */
package de.lanveria.photocompanion

import java.util.UUID

data class FilmProfile(val id: String = UUID.randomUUID().toString(), val manufacturer: String, val name: String, val kind: FilmKind, val iso: Int, val format: String, val notes: String = "", val createdAt: Long = System.currentTimeMillis(), val updatedAt: Long = createdAt, val ownerUserId: String? = null, val remoteId: String? = null, val syncState: String = "local_only") {
    /**
     * Blank parts are dropped, so an empty manufacturer with name "HP5" gives just "HP5".
     */
    val title: String get() = listOf(manufacturer, name).filter { it.isNotBlank() }.joinToString(" ")
}
