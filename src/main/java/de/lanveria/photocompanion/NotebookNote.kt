/*
 * Immutable note holding its text body, creation time and optional owner id.
 */
package de.lanveria.photocompanion

data class NotebookNote(
    val id: String,
    val body: String,
    val createdAt: Long,
    val ownerUserId: String? = null,
)
